/*
 * Holds a configuration payload that Jackson reads, with field initializers acting as defaults,
 * and turns its seven SSID/password slots into lists for a caller. resetEmptyValueToDefault clamps
 * or replaces out-of-range values in place. The two list builders walk the slots in a fixed order:
 * pager_ssid, then pager_ssid1 through pager_ssid6. Both builders also write trimmed values back
 * into those fields, so reading the slots changes the object.
 */
package com.welteno.pager.retrofit.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown JSON keys are skipped rather than failing the read, so extra payload fields need no
 * change here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CMSPConfigs  extends CMSError {

    /**
     * The only values resetEmptyValueToDefault keeps for pager_roaming_method; anything else,
     * including null or the empty default, becomes PAGER_ROAMING_METHOD3.
     */
    public static final String PAGER_ROAMING_METHOD1 = "FORCE_JOIN_BSSID";
    public static final String PAGER_ROAMING_METHOD2 = "TURN_WIFI_OFF_ON";
    public static final String PAGER_ROAMING_METHOD3 = "DISCONNECT_RECONNECT";

    public int ID, DA_ID, DG_ID, DI_ID, NO_CLAIM;
    /**
     * Jackson builds the object with the no-argument constructor and overwrites only keys present
     * in the payload, so a missing key keeps the value set here while an explicit null replaces
     * it; pager_version, NAME, TYPE and MAC have no initializer and stay null when absent.
     */
    public String pager_timeout = "15", pager_ringtone = "http://media.example/pager/ring.wav", pager_font_size = "small", pager_wireless_security = "", pager_wireless_security_method = "",
            pager_ssid = "", pager_ssid_username = "", pager_ssid_password = "", pager_ssid1 = "", pager_ssid_username1 = "",
            pager_ssid_password1 = "", pager_ssid2 = "", pager_ssid_username2 = "", pager_ssid_password2 = "",
            pager_ssid3 = "", pager_ssid_username3 = "", pager_ssid_password3 = "", pager_ssid4 = "", pager_ssid_username4 = "",
            pager_ssid_password4 = "", pager_ssid5 = "", pager_ssid_username5 = "", pager_ssid_password5 = "", pager_ssid6 = "", 
            pager_ssid_username6 = "", pager_ssid_password6 = "", pager_timezone = "", pager_version, NAME, TYPE, MAC;
    /**
     * Numeric defaults; resetEmptyValueToDefault later raises several of them, for example
     * pager_looking_host below 2 becomes 2.
     */
    public int pager_always_on = 0, pager_auto_logout = 0, pager_looking_host = 20, pager_auto_disconnect = 1,
            pager_auto_disconnect_interval = 20, pager_roaming_activate = 3, pager_roaming_mode = 0, pager_sleep_active = 5, static_host = 1;
    public String static_host_ip = "127.0.0.1";
    public int static_host_port = 1983;
    public String wakeup = "0,0";

    public int dg_ios_pager_dinger_interval = 0;
    public int pager_disable_wifi_operation = 0, pager_switchback_unit = 30;
    public int pager_force_rejoin_wifi = 0;
    public int pager_vibrate_on_event_cancel = 0;
    /**
     * Empty by default, which resetEmptyValueToDefault treats as unrecognised and replaces with
     * PAGER_ROAMING_METHOD3.
     */
    public String pager_roaming_method = "";

    public int pager_roop_disable_non_listed_ssid = 0;
    public int pager_roop_force_join_using_hidden_api = 0;
    public int pager_roop_force_scan_for_hidden_ssid = 0;
    public int pager_roop_switch_to_wifi_before_scan = 0;

    /**
     * Normalizes fields in place and never throws. A second call changes nothing, because every
     * replacement value already passes its own check.
     */
    public void resetEmptyValueToDefault() {
        try {
            // Any number up to 15 becomes "15", so "10" turns into "15" while "30" is kept.
            if (Integer.parseInt(pager_timeout) <= 15) {
                pager_timeout = "15";
            }
        }catch (Exception e) {
            // A null or non-numeric timeout makes parseInt throw NumberFormatException, which also
            // lands on "15".
            pager_timeout = "15";
        }
        if (pager_ringtone == null || pager_ringtone.startsWith("http://") == false || pager_ringtone.length() < 14) {
            pager_ringtone = "http://media.example/pager/ring.wav";
        }
        // Values of 0 to 2 characters, including the empty default, become null, while a null
        // timezone is left as it is.
        if (pager_timezone != null && pager_timezone.length() < 3) {
            pager_timezone = null;
        }
        if (pager_looking_host < 2) {
            pager_looking_host = 2;
        }
        // This is not a floor: any interval of 8 or less, for example 5, is set to 0, while 9 and
        // above are kept.
        if (pager_auto_disconnect_interval <= 8) {
            pager_auto_disconnect_interval = 0;
        }
        // Roaming activation is raised to at least 1 and sleep to at least 5 below; for example 0
        // becomes 1 and 3 becomes 5.
        if (pager_roaming_activate < 1) {
            pager_roaming_activate = 1;
        }
        if (pager_sleep_active < 5) {
            pager_sleep_active = 5;
        }
        // Null or fewer than 5 characters restores the field default; the port below likewise
        // reverts when it is under 1000.
        if (static_host_ip == null || static_host_ip.length() < 5) {
            static_host_ip = "127.0.0.1";
        }
        if (static_host_port < 1000) {
            static_host_port = 1983;
        }
        // The empty branch keeps a recognised method unchanged; only the else branch writes.
        if (PAGER_ROAMING_METHOD3.equals(pager_roaming_method)
                || PAGER_ROAMING_METHOD2.equals(pager_roaming_method)
                || PAGER_ROAMING_METHOD1.equals(pager_roaming_method) ) {

        }else {
            pager_roaming_method = PAGER_ROAMING_METHOD3;
        }
    }

    /**
     * Appends each usable slot to workingList as an SSID followed by its password, and adds
     * exactly one username per slot to workingUsernameList. Starting from empty lists, username i
     * pairs with entries 2i and 2i+1. Existing list contents are kept. If either list is null the
     * call does nothing. A slot is used when both its trimmed SSID and its trimmed password are
     * non-empty.
     */
    public void toPredefineWifiPasswordStringAndUsernameString(List<String> workingList/*ssid and password*/, List<String> workingUsernameList) {
        if (workingList != null && workingUsernameList != null) {
            // need to check security type first; then can add into username list
            boolean enterpriseMode = false;
            {
                // see if enterprise to define username also
                if (pager_wireless_security != null) {
                    // The trimmed value is written back to the field. The match ignores case, so "
                    // Enterprise " turns enterprise mode on.
                    pager_wireless_security = pager_wireless_security.trim();
                    if (pager_wireless_security.length() > 0 && pager_wireless_security.toLowerCase().equals("enterprise")) {
                        enterpriseMode = true;
                    }
                }
            }

            // Every slot follows this pattern: the SSID is trimmed and stored even when its
            // password is null, and the password is trimmed only when the SSID is non-empty.
            if (pager_ssid != null) {
                pager_ssid = pager_ssid.trim();
                if (pager_ssid.length() > 0 && pager_ssid_password != null) {
                    pager_ssid_password = pager_ssid_password.trim();
                    // A whitespace-only password trims to empty and drops the whole slot; for
                    // example, SSID "Lobby" with password "  " adds nothing to either list.
                    if (pager_ssid_password.length() > 0) {
                        workingList.add(pager_ssid);
                        workingList.add(pager_ssid_password);

                        // Outside enterprise mode the username is an empty string whatever the
                        // username field holds, which keeps the username list aligned with the
                        // pairs.
                        if (enterpriseMode) {
                            workingUsernameList.add(safeUsername(pager_ssid_username));
                        }else{
                            workingUsernameList.add("");
                        }
                    }
                }
            }

            // Slots 1 to 6 repeat the same checks on their own numbered fields. A skipped slot
            // leaves no gap, so list positions don't match slot numbers.
            if (pager_ssid1 != null) {
                pager_ssid1 = pager_ssid1.trim();
                if (pager_ssid1.length() > 0 && pager_ssid_password1 != null) {
                    pager_ssid_password1 = pager_ssid_password1.trim();
                    if (pager_ssid_password1.length() > 0) {
                        workingList.add(pager_ssid1);
                        workingList.add(pager_ssid_password1);

                        if (enterpriseMode) {
                            workingUsernameList.add(safeUsername(pager_ssid_username1));
                        }else{
                            workingUsernameList.add("");
                        }
                    }
                }
            }

            if (pager_ssid2 != null) {
                pager_ssid2 = pager_ssid2.trim();
                if (pager_ssid2.length() > 0 && pager_ssid_password2 != null) {
                    pager_ssid_password2 = pager_ssid_password2.trim();
                    if (pager_ssid_password2.length() > 0) {
                        workingList.add(pager_ssid2);
                        workingList.add(pager_ssid_password2);

                        if (enterpriseMode) {
                            workingUsernameList.add(safeUsername(pager_ssid_username2));
                        }else{
                            workingUsernameList.add("");
                        }
                    }
                }
            }

            if (pager_ssid3 != null) {
                pager_ssid3 = pager_ssid3.trim();
                if (pager_ssid3.length() > 0 && pager_ssid_password3 != null) {
                    pager_ssid_password3 = pager_ssid_password3.trim();
                    if (pager_ssid_password3.length() > 0) {
                        workingList.add(pager_ssid3);
                        workingList.add(pager_ssid_password3);

                        if (enterpriseMode) {
                            workingUsernameList.add(safeUsername(pager_ssid_username3));
                        }else{
                            workingUsernameList.add("");
                        }
                    }
                }
            }

            if (pager_ssid4 != null) {
                pager_ssid4 = pager_ssid4.trim();
                if (pager_ssid4.length() > 0 && pager_ssid_password4 != null) {
                    pager_ssid_password4 = pager_ssid_password4.trim();
                    if (pager_ssid_password4.length() > 0) {
                        workingList.add(pager_ssid4);
                        workingList.add(pager_ssid_password4);

                        if (enterpriseMode) {
                            workingUsernameList.add(safeUsername(pager_ssid_username4));
                        }else{
                            workingUsernameList.add("");
                        }
                    }
                }
            }

            if (pager_ssid5 != null) {
                pager_ssid5 = pager_ssid5.trim();
                if (pager_ssid5.length() > 0 && pager_ssid_password5 != null) {
                    pager_ssid_password5 = pager_ssid_password5.trim();
                    if (pager_ssid_password5.length() > 0) {
                        workingList.add(pager_ssid5);
                        workingList.add(pager_ssid_password5);

                        if (enterpriseMode) {
                            workingUsernameList.add(safeUsername(pager_ssid_username5));
                        }else{
                            workingUsernameList.add("");

                        }
                    }
                }
            }

            if (pager_ssid6 != null) {
                pager_ssid6 = pager_ssid6.trim();
                if (pager_ssid6.length() > 0 && pager_ssid_password6 != null) {
                    pager_ssid_password6 = pager_ssid_password6.trim();
                    if (pager_ssid_password6.length() > 0) {
                        workingList.add(pager_ssid6);
                        workingList.add(pager_ssid_password6);

                        if (enterpriseMode) {
                            workingUsernameList.add(safeUsername(pager_ssid_username6));
                        }else{
                            workingUsernameList.add("");

                        }
                    }
                }
            }
        }
    }
    /**
     * Maps null to an empty string and trims anything else, so every username added is non-null.
     */
    private String safeUsername(String username) {
        if (username == null) {
            return "";
        }
        return username.trim();
    }

    /**
     * Builds a flat SSID, password, SSID, password array from the same seven slots. Its length
     * limits are stricter than the list variant: the trimmed SSID needs at least 4 characters and
     * the password at least 5. No usernames are produced. With no qualifying slot the result is an
     * empty array, not null.
     */
    public String[] toPredefineWifiPasswordString() {
        List<String> mList = new ArrayList<>();

        if (pager_ssid != null) {
            pager_ssid = pager_ssid.trim();
            // For example, SSID "abc" is skipped, while "abcd" with password "12345" is added; a
            // four-character password such as "1234" is rejected.
            if (pager_ssid.length() > 3 && pager_ssid_password != null) {
                pager_ssid_password = pager_ssid_password.trim();
                if (pager_ssid_password.length() > 4) {
                    mList.add(pager_ssid);
                    mList.add(pager_ssid_password);
                }
            }
        }

        if (pager_ssid1 != null) {
            pager_ssid1 = pager_ssid1.trim();
            if (pager_ssid1.length() > 3 && pager_ssid_password1 != null) {
                pager_ssid_password1 = pager_ssid_password1.trim();
                if (pager_ssid_password1.length() > 4) {
                    mList.add(pager_ssid1);
                    mList.add(pager_ssid_password1);
                }
            }
        }

        if (pager_ssid2 != null) {
            pager_ssid2 = pager_ssid2.trim();
            if (pager_ssid2.length() > 3 && pager_ssid_password2 != null) {
                pager_ssid_password2 = pager_ssid_password2.trim();
                if (pager_ssid_password2.length() > 4) {
                    mList.add(pager_ssid2);
                    mList.add(pager_ssid_password2);
                }
            }
        }

        if (pager_ssid3 != null) {
            pager_ssid3 = pager_ssid3.trim();
            if (pager_ssid3.length() > 3 && pager_ssid_password3 != null) {
                pager_ssid_password3 = pager_ssid_password3.trim();
                if (pager_ssid_password3.length() > 4) {
                    mList.add(pager_ssid3);
                    mList.add(pager_ssid_password3);
                }
            }
        }

        if (pager_ssid4 != null) {
            pager_ssid4 = pager_ssid4.trim();
            if (pager_ssid4.length() > 3 && pager_ssid_password4 != null) {
                pager_ssid_password4 = pager_ssid_password4.trim();
                if (pager_ssid_password4.length() > 4) {
                    mList.add(pager_ssid4);
                    mList.add(pager_ssid_password4);
                }
            }
        }

        if (pager_ssid5 != null) {
            pager_ssid5 = pager_ssid5.trim();
            if (pager_ssid5.length() > 3 && pager_ssid_password5 != null) {
                pager_ssid_password5 = pager_ssid_password5.trim();
                if (pager_ssid_password5.length() > 4) {
                    mList.add(pager_ssid5);
                    mList.add(pager_ssid_password5);
                }
            }
        }

        if (pager_ssid6 != null) {
            pager_ssid6 = pager_ssid6.trim();
            if (pager_ssid6.length() > 3 && pager_ssid_password6 != null) {
                pager_ssid_password6 = pager_ssid_password6.trim();
                if (pager_ssid_password6.length() > 4) {
                    mList.add(pager_ssid6);
                    mList.add(pager_ssid_password6);
                }
            }
        }

        // The length is always even, two entries per accepted slot.
        return mList.toArray(new String[mList.size()]);
    }

}
