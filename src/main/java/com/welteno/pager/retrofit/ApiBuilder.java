/*
 * Lazily creates and caches the shared OkHttp clients, Retrofit converter factories, JSON mappers
 * and Retrofit interfaces for the CMS, cloud, vendor and host services, all reached through the
 * shared() instance. Each getter builds its object on the first call and returns the same object
 * afterwards. The Retrofit interfaces reuse getBaseClient() or the host client derived from it,
 * and they reuse the cached converter factories. The CMS and cloud base URLs come from system
 * properties, with each interface's DEFAULT_URL as the fallback. The host interfaces are
 * different: they stay null until updateHost() accepts an address and port, and they are rebuilt
 * whenever either one changes.
 */
package com.welteno.pager.retrofit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiBuilder {
    private String url;
    private OkHttpClient clientBase;
    /**
     * Derived from clientBase with shorter timeouts; only the two host interfaces built in
     * updateHost use it.
     */
    private OkHttpClient clientHost;

    private Converter.Factory gson;         // text 为json 对象
    private Converter.Factory jackson;
    private Converter.Factory scalars;     // 对于改方式,要求 接口中返回 String 的或者 Call<ResponseBody> ,将直接 string

    private Gson gsonCore;
    private ObjectMapper jacksonCore;

    private CmsApi cmsGson;
    private CmsApi2 cmsGson2;
    private CmsApi cmsScalars;

    private CloudApi cloudGson;
    private WeltenoApi weltenoGson;

    /**
     * Replaced by updateHost rather than changed in place, and null until updateHost first accepts
     * a host.
     */
    private HostApi hostJackson;
    private HostApi hostGsonScalars;

    private static ApiBuilder instance = null;

    /**
     * Host timeouts in milliseconds: 4 s to connect, 5 s per write and per read. They are read
     * only when getHostClient first builds its client.
     */
    private static long CONNECT_TIMEOUT = 4 * 1000;
    private static long WRITE_TIMEOUT = 5 * 1000;
    private static long READ_TIMEOUT = 5 * 1000;


//    ============================================================================================= Network

    public static ApiBuilder shared() {
        // Created on the first call; every later call returns the same instance.
        if (instance == null)
            instance = new ApiBuilder();
        return instance;
    }

    public OkHttpClient getBaseClient() {
        if (clientBase == null) {
            // No options are set, so OkHttp's default timeouts apply to the CMS, cloud and vendor
            // interfaces.
            clientBase = new OkHttpClient.Builder()
                    .build();
        }
        return clientBase;
    }

    public OkHttpClient getHostClient() {
        if (clientHost == null) {
            // newBuilder keeps the base client's connection pool and dispatcher, so host calls
            // share them while using their own timeouts.
            clientHost = getBaseClient().newBuilder()
                    .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                    .build();
        }
        return clientHost;
    }

    public Converter.Factory getGson() {
        if (gson == null)
            gson = GsonConverterFactory.create();
        return gson;
    }

    public Converter.Factory getJackson() {
        if (jackson == null)
            jackson = JacksonConverterFactory.create();
        return jackson;
    }

    public Converter.Factory getScalars() {
        if (scalars == null)
            scalars = ScalarsConverterFactory.create();
        return scalars;
    }

//    ============================================================================================= Core

    public ObjectMapper getJacksonCore() {
        if (jacksonCore == null)
            jacksonCore = new ObjectMapper();
        return jacksonCore;
    }

    public Gson getGsonCore() {
        if (gsonCore == null)
            gsonCore = new Gson();
        return gsonCore;
    }

//    ============================================================================================= CMS

    public CmsApi getCmsGson() {
        if (cmsGson == null) {
            // The system property is read only on the first call, so changing it later does not
            // affect the cached interface. Only Gson is registered, so every typed body is parsed
            // as JSON.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("pager.cms.url", CmsApi.DEFAULT_URL))
                    .client(getBaseClient())
                    .addConverterFactory(getGson())
                    .build();
            cmsGson = retrofit.create(CmsApi.class);
        }
        return cmsGson;
    }

    public CmsApi2 getCms2Gson() {
        if (cmsGson2 == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("pager.cms2.url", CmsApi2.DEFAULT_URL))
                    .client(getBaseClient())
                    .addConverterFactory(getGson())
                    .build();
            cmsGson2 = retrofit.create(CmsApi2.class);
        }
        return cmsGson2;
    }

    public CmsApi getCmsScalars() {
        // Uses the same base URL as getCmsGson but is a separate instance. Scalars is registered
        // first, so Retrofit picks it for String results such as read, register and login and
        // returns the raw text; other types fall through to Gson.
        if (cmsScalars == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("pager.cms.url", CmsApi.DEFAULT_URL))
                    .client(getBaseClient())
                    .addConverterFactory(getScalars())
                    .addConverterFactory(getGson())
                    .build();
            cmsScalars = retrofit.create(CmsApi.class);
        }
        return cmsScalars;
    }

//    ============================================================================================= Cloud

    public CloudApi getCloudGson() {
        if (cloudGson == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("pager.cloud.url", CloudApi.DEFAULT_URL))
                    .client(getBaseClient())
                    .addConverterFactory(getGson())
                    .build();
            cloudGson = retrofit.create(CloudApi.class);
        }
        return cloudGson;
    }

    public WeltenoApi getWeltenoGson() {
        if (weltenoGson == null) {
            // Unlike the other services, this base URL is fixed to WeltenoApi.DEFAULT_URL, with no
            // system property override.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(WeltenoApi.DEFAULT_URL)
                    .client(getBaseClient())
                    .addConverterFactory(getGson())
                    .build();
            weltenoGson = retrofit.create(WeltenoApi.class);
        }
        return weltenoGson;
    }

//    ============================================================================================= Host


    public String lastAddress = null;
    /**
     * null and -1 can never equal an accepted host and port, so the first valid updateHost call
     * always builds the interfaces.
     */
    public int    lastPort = -1;

    // 地址或端口变化时重建 host 接口; IPv6 地址加方括号
    public void updateHost(String host,int port) {
        if (host == null)
            return;

        host = host.trim();
        if (host.length() <= 0)
            return;
        if (port <= 0)
            return;
        // An unchanged address and port keep the existing interfaces, so callers may repeat this
        // call freely.
        if (host.equals(lastAddress) && port == lastPort)
            return;

        lastAddress = host;
        lastPort = port;

        String hostUrl = String.format(Locale.getDefault(), "http://%s:%d",host,port);
        String[] group = host.split(":");
        if (group.length > 2)
            hostUrl = String.format(Locale.getDefault(), "http://[%s]:%d",host,port);

        hostJackson = new Retrofit.Builder()
                .baseUrl(hostUrl)
                .addConverterFactory(getJackson())
                .client(getHostClient())
                .build()
                .create(HostApi.class);

        // Scalars comes before Gson, so String results such as pagerSignIn arrive as raw text,
        // whereas the Jackson instance above parses every typed result as JSON.
        hostGsonScalars = new Retrofit.Builder()
                .baseUrl(hostUrl)
                .addConverterFactory(getScalars())
                .addConverterFactory(getGson())
                .client(getHostClient())
                .build()
                .create(HostApi.class);

        url = hostUrl;
    }

    /**
     * Returns null until updateHost first accepts a host. An instance fetched earlier keeps the
     * old address, so fetch it again after a change.
     */
    public HostApi lastHost() { return hostJackson; }

    public HostApi lastHostGsonScalars() { return hostGsonScalars; }

    /**
     * Returns null until updateHost first builds; after that, the plain or bracketed base URL of
     * the last change.
     */
    public String lastUrl() { return url; }
}
