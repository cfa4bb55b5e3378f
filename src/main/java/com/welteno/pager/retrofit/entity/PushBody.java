/*
 * Request body holding a token, a nested Content of caller details and a production flag, all set
 * through constructors.
 */
package com.welteno.pager.retrofit.entity;

public class PushBody {
    public String TOKEN;
    public Content CONTENT;
    public boolean PRODUCTION;

    public PushBody(String token, Content content, boolean production) {
        this.TOKEN = token;
        this.CONTENT = content;
        this.PRODUCTION = production;
    }

    /**
     * Static nested, so it can be constructed without an enclosing PushBody instance.
     */
    public static class Content  {
        public String caller_id;
        public String caller_name;
        public String unique_key;

        public Content(String caller_id, String caller_name, String unique_key) {
            this.caller_id = caller_id;
            this.caller_name = caller_name;
            this.unique_key = unique_key;
        }
    }
}
