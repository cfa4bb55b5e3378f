/*
 * Runs a sign-in dialog as a small state machine. On resume it fetches the server list for this
 * device's MAC address and splits the entries: those whose trimmed name starts with "zz" become
 * profiles, the rest servers. The user then picks a server, confirms one that already lists a
 * pager, picks a profile if any exist, and enters a password when passwordStatus is not negative.
 * Each step sets the state field and calls setDialogState, which refills the shared ItemAdapter
 * and shows or hides the layout sections. doSubmit sends the choices; a STATUS OK reply broadcasts
 * a sign-in event and closes the dialog, anything else shows the Error state.
 */
package com.welteno.pager.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talletra.svp.SVPServerParam;
import com.welteno.pager.R;
import com.welteno.pager.retrofit.ApiBuilder;
import com.welteno.support.Utils;
import com.welteno.support.view.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SigninPopupFragment extends AutoDialogFragment
{
    public static final String TAG = "SigninPopup";

    /**
     * Current step of the flow. Click handlers branch on it, so it must be set before each call to
     * setDialogState. A successful sign-in sets it to null.
     */
    protected State state = State.Load;
    /**
     * One adapter serves both the server and the profile list; setDialogState swaps its contents
     * when the state changes.
     */
    protected final ItemAdapter adapter = new ItemAdapter();
    /**
     * Text shown by setDialogState in the Error state; it is set just before each switch to Error.
     */
    protected String errorMessage;

    /**
     * Servers sorted by title; a list click position indexes this list directly. Always read
     * through getListServer, which creates it on first use.
     */
    protected List<Item> listServer;
    protected Item selectedServer;
    /**
     * Sent to pagerSignIn as given: 0 when the chosen server lists no pager, 1 when the user
     * confirmed a server that does.
     */
    protected int forceServer;

    /**
     * Entries whose name had the "zz" prefix, stored with that prefix removed; read through
     * getListProfile.
     */
    protected List<Item> listProfile;
    protected Item selectedProfile;

    private int passwordStatus;         // negative: no password entry, positive: password must be confirmed

    /**
     * Set from the typed password or to 0 when no password step runs.
     */
    protected int passwordValue;

    /**
     * Text shown under the password fields in the PasswordError state.
     */
    private String passwordError;

    private static final int REQUEST_PASSWORD = 111;
    private static final int REQUEST_REPEAT = 222;

    /**
     * Builds the dialog view and wires the list and the two buttons. The state is reset to Load
     * here, so a recreated view makes onResume fetch the server list again.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        // Window features must be requested before the dialog's content is set, which is why this
        // runs before inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);

        final View view = inflater.inflate(R.layout.fragment_signin3, container, false);

        state = State.Load;

        final ListView list = view.findViewById(R.id.list);
        list.setAdapter(adapter);
        // An expanded list sizes itself to all its rows inside the surrounding ScrollView instead
        // of scrolling on its own.
        if(list instanceof ExpandableHeightListView)
            ((ExpandableHeightListView) view.findViewById(R.id.list)).setExpanded(true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l)
            {
                // Every click, whatever the state, first broadcasts a touch event through
                // broadcastLocal.
                sendBroadcastResetSleep();
                if(state == State.Server)
                {
                    // Position i matches the server list because setDialogState sorts that list in
                    // place before copying it into the adapter, so adapter and list share one
                    // order.
                    final SigninPopupFragment.Item item = getListServer().get(i);
                    onServerSelected(item);
                }
                else
                {
                    final SigninPopupFragment.Item item = getListProfile().get(i);
                    onProfileSelected(item);
                }
            }
        });

        view.findViewById(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                sendBroadcastResetSleep();
                // Confirm answers the Force question or submits the password fields; in any other
                // state it does nothing.
                if(state == State.Force)
                {
                    onServerConfirmed(true);
                }
                else if(state == State.Password || state == State.PasswordError)
                {
                    // getView is null once the view is destroyed, and the fields can't be read
                    // then.
                    if(getView() != null)
                    {
                        final String password = ((TextView) getView().findViewById(R.id.textPassword)).getText().toString();
                        final String confirm = ((TextView) getView().findViewById(R.id.textConfirm)).getText().toString();
                        onPasswordNext(password, confirm);
                    }
                }
            }
        });

        view.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                sendBroadcastResetSleep();
                // Cancel always goes back to the server list, dropping the chosen server.
                onServerConfirmed(false);
            }
        });

        // Shows the Load layout until the server request answers.
        setDialogState(view, state);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Fetches only while still in Load, so returning to the dialog after the list has arrived
        // doesn't reload it.
        if(state == State.Load)
        {
            ApiBuilder.shared().lastHost()
                    .getPagerServerList(Utils.getDeviceMacAddress(getActivity()))
                    .enqueue(new Callback<List<SVPServerParam>>()
                    {
                        @Override
                        public void onResponse(final Call<List<SVPServerParam>> call, final Response<List<SVPServerParam>> response)
                        {
                            // A successful response with a null body is treated like a failed
                            // request and falls through to the error below.
                            if(response.isSuccessful())
                            {
                                final List<SVPServerParam> body = response.body();
                                if(body != null)
                                {
                                    // The loaded list sets -1, so doPassword then skips the
                                    // password step and submits straight away.
                                    passwordStatus = -1;
                                    onLoaded(body);
                                    return;
                                }
                            }
                            errorMessage = "Cannot connect to Host";
                            state = State.Error;
                            // getView may be null here if the view went away during the request;
                            // setDialogState then updates only the adapter.
                            setDialogState(getView(), state);
                        }

                        @Override
                        public void onFailure(final Call<List<SVPServerParam>> call, final Throwable t)
                        {
                            errorMessage = "Cannot connect to Host. " + t.toString();
                            state = State.Error;
                            setDialogState(getView(), state);
                        }
                    });
        }
    }

    protected void onLoaded(final List<SVPServerParam> listServerResult)
    {
        // A second answer, after the view was recreated or resumed again, replaces the first.
        getListServer().clear();
        getListProfile().clear();
        // A name such as " ZZStaff" is trimmed and lowercased to "zzstaff", so it becomes a
        // profile; "Ward 2" becomes a server.
        for(final SVPServerParam server : listServerResult)
        {
            String temp = server.getName() == null? "": server.getName().trim();
            if(temp.toLowerCase().startsWith("zz"))
            {
                addToListProfile(server);
            }
            else
            {
                addToListServer(server);
            }
        }
        
        // Profiles alone are not enough: with no servers there is nothing to sign in to, so the
        // flow stops in Error.
        if(getListServer().isEmpty())
        {
            errorMessage = "No server to select.";
            state = State.Error;
            setDialogState(getView(), state);
        }
        else
        {
            state = State.Server;
            setDialogState(getView(), state);
        }
    }

    /**
     * The item comes from a list click in the Server state. A non-null sub means the server
     * already lists a pager, so the user is asked to confirm.
     */
    protected void onServerSelected(final Item item)
    {
        selectedServer = item;

        if(item.sub != null)
        {
            state = State.Force;
            setDialogState(getView(), state);
        }
        else
        {
            forceServer = 0;
            doProfile();
        }
    }

    /**
     * Handles both the Force dialog's Confirm (true) and the Cancel button (false), whatever state
     * Cancel is pressed in.
     */
    protected void onServerConfirmed(final boolean yes)
    {
        if(yes)
        {
            forceServer = 1;
            doProfile();
        }
        else
        {
            selectedServer = null;

            state = State.Server;
            setDialogState(getView(), state);
        }
    }

    /**
     * The profile step is shown only when at least one "zz" entry was loaded. Otherwise
     * selectedProfile is cleared so doSubmit sends profile ID 0.
     */
    protected void doProfile()
    {
        if(!getListProfile().isEmpty())
        {
            state = State.Profile;
            setDialogState(getView(), state);
        }
        else
        {
            selectedProfile = null;
            doPassword();
        }
    }

    protected void onProfileSelected(final Item item)
    {
        selectedProfile = item;
        doPassword();
    }

    /**
     * A negative passwordStatus means no password entry, so the value is fixed at 0 and the
     * request goes out at once.
     */
    protected void doPassword()
    {
        if(passwordStatus < 0)
        {
            passwordValue = 0;
            doSubmit();
        }
        else
        {
            state = State.Password;
            setDialogState(getView(), state);
        }
    }

    /**
     * Checks the fields in order: empty first password, then a mismatch when a confirmation is
     * required, then submits. A failed check stays in PasswordError with the reason shown.
     */
    protected void onPasswordNext(final String password1, final String password2)
    {
        if(password1 == null || password1.length() <= 0)
        {
            passwordError = "Please input password";
            state = State.PasswordError;
            setDialogState(getView(), state);
        }
        else if(passwordStatus > 0)
        {
            // there are 2 fields to test
            if(password1.equals(password2) == false)
            {
                passwordError = "2 passwords are not matched";
                state = State.PasswordError;
                setDialogState(getView(), state);
            }
            else
            {
                // The password is read as a decimal integer, so "0420" gives 420.
                passwordValue = Integer.parseInt(password1);
                doSubmit();
            }
        }
        else
        {
            passwordValue = Integer.parseInt(password1);
            doSubmit();
        }
    }

    /**
     * Sends the sign-in with the current selections. selectedServer must be set before this runs,
     * as every path here comes from a server choice.
     */
    protected void doSubmit()
    {
        state = State.Submit;
        setDialogState(getView(), state);

        Log.i(TAG, "doSubmit");
        final String macAddr = Utils.getDeviceMacAddress(getContext());
        // Values are copied to locals before the request so the call uses the selections as they
        // were at submit time.
        int forceServer = this.forceServer;
        int serverId = this.selectedServer.server.getID();
        // With no profile chosen, ID 0 is sent and a null name is cached.
        int profileId = (this.selectedProfile == null)? 0: this.selectedProfile.server.getID();
        String profileName = (this.selectedProfile == null)? null: this.selectedProfile.title;

        if(getActivity() != null)
        {
            // commit writes the cached profile name synchronously, before the request is sent; a
            // null name is written as a null string.
            getActivity().getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                              .edit().putString("cache-profile-name", profileName).commit();
        }

        ApiBuilder.shared()
                .lastHostGsonScalars()
                .pagerSignIn(macAddr, serverId, forceServer, profileId)
                .enqueue(new Callback<String>()
                {
                    @Override
                    public void onResponse(final Call<String> call, final Response<String> response)
                    {
                        boolean ok = false;

                        // Stays "Unknown error" only if no branch below finds a better message.
                        String message = "Unknown error";
                        if(response.isSuccessful())
                        {
                            final String body = response.body();
                            if(body != null)
                            {
                                // Success is judged by text alone: "STATUS" followed by the word
                                // "OK", with only punctuation or spaces between, counts, and any
                                // other body is shown as the error message.
                                if(body.matches("(?s).*STATUS\\W*OK\\b.*"))
                                {
                                    // For example "STATUS: OK" and "status=ok STATUS OK" match,
                                    // while "STATUS: OKAY" does not, because \b needs a word
                                    // boundary after OK.
                                    ok = true;
                                }
                                else
                                {
                                    message = body;
                                }
                            }
                            else
                            {
                                // With no body, the response's own string form is shown so the
                                // user still sees something.
                                message = response.toString();
                            }
                        }
                        else
                        {
                            // For non-2xx replies the server's error text is shown; if reading it
                            // fails, the generic message is used.
                            final ResponseBody errorBody = response.errorBody();
                            if(!response.isSuccessful() && errorBody != null)
                            {
                                try
                                {
                                    message = errorBody.string();
                                }
                                catch(Exception e)
                                {
                                    message = "Unknown error";
                                }
                            }
                            else
                            {
                                message = response.toString();
                            }
                        }

                        // Only a matching body counts as success; an HTTP success with any other
                        // text ends in the Error state showing that text.
                        if(ok)
                        {
                            broadcastLocal("ACTIVITY_ON_SIGNEG_IN");
                            // Clearing state means no branch of setDialogState matches if it is
                            // called again during dismissal. A dialog closed while the request ran
                            // is gone already.
                            state = null;
                            if(getDialog() != null)
                                getDialog().dismiss();
                            dismiss();
                        }
                        else
                        {
                            // The Error state is where this flow stops; the dialog stays open
                            // showing the message.
                            state = State.Error;
                            errorMessage = message;
                            setDialogState(getView(), state);
                        }
                    }

                    @Override
                    public void onFailure(final Call<String> call, final Throwable t)
                    {
                        errorMessage = "Cannot connect to Host. " + t.toString();
                        state = State.Error;
                        setDialogState(getView(), state);
                    }
                });
    }

    /**
     * Applies a state to the view. The Server and Profile branches sort their list and refill the
     * adapter even when view is null, so the data is ready when a view exists again.
     */
    protected void setDialogState(final View view, final State newState)
    {
        if(newState == State.Server)
        {
            final List<Item> list = getListServer();
            // Sorting in place keeps listServer and the adapter in the same order, which the click
            // handler relies on when it indexes by position.
            Collections.sort(list, (p1, p2) -> p1.title.compareToIgnoreCase(p2.title));
            adapter.getList().clear();
            adapter.getList().addAll(list);
            adapter.notifyDataSetChanged();
        }
        else if(newState == State.Profile)
        {
            final List<Item> list = getListProfile();
            Collections.sort(list, (p1, p2) -> p1.title.compareToIgnoreCase(p2.title));
            adapter.getList().clear();
            adapter.getList().addAll(list);
            adapter.notifyDataSetChanged();
        }
        
        // Everything after this touches widgets, so a null view (a callback after the view was
        // destroyed) stops here.
        if(view == null)
        {
            return;
        }

        ((ScrollView) view.findViewById(R.id.scroll)).scrollTo(0, 0);

        if(newState == State.Load)
        {
            ((TextView) view.findViewById(R.id.title)).setText(R.string.connecting_to_host);

            view.findViewById(R.id.list)               .setVisibility(View.GONE);
            view.findViewById(R.id.password)           .setVisibility(View.GONE);
            view.findViewById(R.id.progressText)       .setVisibility(View.GONE);
            view.findViewById(R.id.progressConfirm)    .setVisibility(View.GONE);
        }
        else if(newState == State.Server)
        {
            ((TextView) view.findViewById(R.id.title)).setText(R.string.sign_in);

            view.findViewById(R.id.list)               .setVisibility(View.VISIBLE);
            view.findViewById(R.id.password)           .setVisibility(View.GONE);
            view.findViewById(R.id.progressText)       .setVisibility(View.GONE);
            view.findViewById(R.id.progressConfirm)    .setVisibility(View.GONE);
        }
        else if(newState == State.Force)
        {
            // Uses the server's sub as the pager name, e.g. "Ward 2 has been assigned to Pager 7.
            // Sign in anyway?".
            final String title = getString(R.string.sign_in) + ": " + selectedServer.title;
            final String confirm = String.format(
                    "%s has been assigned to %s. Sign in anyway?", selectedServer.title, selectedServer.sub);

            ((TextView) view.findViewById(R.id.title)).setText(title);

            view.findViewById(R.id.list)               .setVisibility(View.GONE);
            view.findViewById(R.id.password)           .setVisibility(View.GONE);
            view.findViewById(R.id.progressText)       .setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.progressText)).setText(confirm);
            view.findViewById(R.id.progressConfirm)    .setVisibility(View.VISIBLE);
            view.findViewById(R.id.buttonCancel)       .setVisibility(View.VISIBLE);
            ((Button) view.findViewById(R.id.buttonConfirm)).setText("Confirm");
        }
        else if(newState == State.Profile)
        {
            final String title = getString(R.string.sign_in) + ": " + selectedServer.title;

            ((TextView) view.findViewById(R.id.title)).setText(title);

            view.findViewById(R.id.list)               .setVisibility(View.VISIBLE);
            view.findViewById(R.id.password)           .setVisibility(View.GONE);
            view.findViewById(R.id.progressText)       .setVisibility(View.GONE);
            view.findViewById(R.id.progressConfirm)    .setVisibility(View.GONE);
        }
        else if(newState == State.Password || newState == State.PasswordError)
        {
            final String title = getString(R.string.sign_in) + ": " + selectedServer.title;

            ((TextView) view.findViewById(R.id.title)).setText(title);

            view.findViewById(R.id.list)               .setVisibility(View.GONE);
            view.findViewById(R.id.password)           .setVisibility(View.VISIBLE);

            // The confirmation field is shown only when passwordStatus is positive; this branch
            // does not hide it.
            if(passwordStatus > 0)
            {
                view.findViewById(R.id.textConfirmFrame).setVisibility(View.VISIBLE);
            }

            if(newState == State.PasswordError)
            {
                view.findViewById(R.id.progressText)       .setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.progressText)).setText(passwordError);
            }
            else
            {
                view.findViewById(R.id.progressText)       .setVisibility(View.GONE);
            }

            view.findViewById(R.id.progressConfirm)    .setVisibility(View.VISIBLE);
            view.findViewById(R.id.buttonCancel)       .setVisibility(View.GONE);
            // A positive passwordStatus labels the button "Save", otherwise "Login".
            if(passwordStatus > 0)
                ((Button) view.findViewById(R.id.buttonConfirm)).setText("Save");
            else
                ((Button) view.findViewById(R.id.buttonConfirm)).setText("Login");
        }
        else if(newState == State.Submit)
        {
            final String title = getString(R.string.sign_in) + ": " + selectedServer.title;
            String message = getString(R.string.connecting_to_host);

            ((TextView) view.findViewById(R.id.title)).setText(title);

            view.findViewById(R.id.list)               .setVisibility(View.GONE);
            view.findViewById(R.id.password)           .setVisibility(View.GONE);
            view.findViewById(R.id.progressText)       .setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.progressText)).setText(message);
            view.findViewById(R.id.progressConfirm)    .setVisibility(View.GONE);
        }
        else if(newState == State.Error)
        {
            ((TextView) view.findViewById(R.id.title)).setText("Error");

            // The error text is drawn in the accent colour; no other branch changes that colour.
            view.findViewById(R.id.list)               .setVisibility(View.GONE);
            view.findViewById(R.id.password)           .setVisibility(View.GONE);
            view.findViewById(R.id.progressText)       .setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.progressText)).setText(errorMessage);
            ((TextView) view.findViewById(R.id.progressText)).setTextColor(getResources().getColor(R.color.colorAccent));
            view.findViewById(R.id.progressConfirm)    .setVisibility(View.GONE);
        }
    }

    /**
     * Copies the "text" extra of an OK result into the password or the confirmation field, chosen
     * by request code. Other codes and canceled results are ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK)
        {
            final String text = data.getStringExtra("text");

            // The result may arrive after the view is gone; the text is then dropped.
            if(getView() != null)
            {
                if(requestCode == REQUEST_PASSWORD)
                {
                    ((EditText) getView().findViewById(R.id.textPassword)).setText(text);
                }
                else if(requestCode == REQUEST_REPEAT)
                {
                    ((EditText) getView().findViewById(R.id.textConfirm)).setText(text);
                }
            }
        }
    }

    /**
     * Sends the touch broadcast that every click in this dialog fires first.
     */
    protected void sendBroadcastResetSleep()
    {
        broadcastLocal("ACTIVITY_ON_SIGNIN_TOUCH");
    }

    /**
     * Builds a server Item and inserts it before the first entry whose lowercased title is
     * greater, keeping the list ordered. With ["alpha", "delta"], adding "Charlie" goes to index
     * 1; an equal name goes after its match.
     */
    protected void addToListServer(final SVPServerParam server)
    {
        String name = (server.getName() == null)? "": server.getName().trim();
        String lower = name.toLowerCase();
        // A pager name that is null or only spaces becomes null, which onServerSelected reads as
        // "not assigned".
        String alt = (server.getPager() == null || server.getPager().trim().length() <= 0)? null: server.getPager().trim();

        for(int i = 0; i < getListServer().size(); i++)
        {
            if(lower.compareTo(getListServer().get(i).title.toLowerCase()) < 0)
            {
                Item item = new Item();
                item.title = name;
                item.sub = alt;
                item.server = server;
                getListServer().add(i, item);
                return;
            }
        }

        Item item = new Item();
        item.title = name;
        item.sub = alt;
        item.server = server;
        getListServer().add(item);
    }

    /**
     * Same ordered insert as addToListServer, but for profiles, and sub is always null so no pager
     * line is shown.
     */
    protected void addToListProfile(final SVPServerParam server)
    {
        String name = (server.getName() == null)? "": server.getName().trim();
        // Only the first two characters are cut: "zzNight" becomes "Night", while "zz Night" keeps
        // its leading space.
        if(name.toLowerCase().startsWith("zz"))
            name = name.substring(2);
        String lower = name.toLowerCase();

        for(int i = 0; i < getListProfile().size(); i++)
        {
            if(lower.compareTo(getListProfile().get(i).title.toLowerCase()) < 0)
            {
                Item item = new Item();
                item.title = name;
                item.sub = null;
                item.server = server;
                getListProfile().add(i, item);
                return;
            }
        }

        Item item = new Item();
        item.title = name;
        item.sub = null;
        item.server = server;
        getListProfile().add(item);
    }

    /**
     * Steps in the usual order: Load, Server, optional Force, optional Profile, optional Password,
     * Submit. Error can follow Load, a failed request or a rejected sign-in.
     */
    protected enum State
    {
        Load,
        Server,
        Force,
        Profile,
        Password,
        PasswordError,
        Submit,
        Error
    }

    /**
     * Creates the list on first use, so callers never see null.
     */
    protected List<Item> getListServer()
    {
        if(listServer == null)
            listServer = new ArrayList<>();
        return listServer;
    }

    protected List<Item> getListProfile()
    {
        if(listProfile == null)
            listProfile = new ArrayList<>();
        return listProfile;
    }

    /**
     * One row of either list: title is the display name, sub the pager name for servers or null,
     * and server the loaded entry whose ID is sent on submit.
     */
    static class Item
    {
        String title, sub;
        SVPServerParam server;

        @Override
        public String toString()
        {
            return title == null ? "" : title;
        }
    }

    /**
     * Shows the Items of getList() in list order, the title with the pager holding it below.
     */
    static class ItemAdapter extends BaseAdapter
    {
        /**
         * Owned by the adapter but filled from outside through getList; whoever changes it must
         * call notifyDataSetChanged.
         */
        private final List<Item> list = new ArrayList<>();

        List<Item> getList()
        {
            return list;
        }

        @Override
        public int getCount()
        {
            return list.size();
        }

        @Override
        public Item getItem(final int position)
        {
            return list.get(position);
        }

        @Override
        public long getItemId(final int position)
        {
            // Rows have no stable IDs; the position serves as the ID.
            return position;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent)
        {
            // Reuses a recycled row when given one; otherwise inflates the platform's two-line
            // layout.
            if(view == null)
                view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            final Item item = list.get(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(item.toString());
            ((TextView) view.findViewById(android.R.id.text2)).setText(item.sub == null ? "" : item.sub);
            return view;
        }
    }
}
