/*
 * Checks data rules that need no device. A monitor event parsed by Jackson from inline JSON
 * answers look-ups for servers, zones, table assignments and rejections. CMS configs replace bad
 * or out-of-range values with defaults and list their Wi-Fi credentials. EventManager strips the
 * table and zone lines from event texts. Each test builds its own input and asserts only on
 * returned values, so the tests share no state.
 */
package com.talletra.svp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welteno.pager.data.EventManager;
import com.welteno.pager.retrofit.entity.CMSPConfigs;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 24: the monitor event's look-ups, the CMS configs' defaults and Wi-Fi lists, and the event text rules. */
public class SvpRulesTest {

    @Test
    public void aMonitorEventLooksUpServersZonesAssignmentsAndRejections() throws Exception {
        // The JSON holds two servers that both cover zone 4 and one zone 4 holding table 7. It
        // also maps table 7 in zone 4 to server 1 at time 100, and records a rejection of event
        // 100 by server 2.
        SVPMonitorEvent monitor = new ObjectMapper().readValue("{\"LONG_WAIT\":3,"
                + "\"SERVERS\":[{\"ID\":1,\"NAME\":\"Alice\",\"ZONES\":[1,4],\"SYNC\":500,\"PG\":\"PG 12\"},"
                + "{\"ID\":2,\"NAME\":\"Bob\",\"ZONES\":[2,4],\"SYNC\":50}],"
                + "\"ZONES\":[{\"ZONE_ID\":4,\"ZONE_NAME\":\"Patio\",\"TABLES\":[7]}],"
                + "\"MAP\":[{\"TABLE\":7,\"ZONE\":4,\"TIME\":100,\"SERVER\":1}],"
                + "\"REJECTION\":[{\"EVENT_ID\":100,\"SERVER\":2,\"TIME\":120}]}", SVPMonitorEvent.class);
        assertEquals("Bob", monitor.getServerName(2));
        // An unknown server id gives an empty name, not null.
        assertEquals("", monitor.getServerName(9));
        assertTrue(monitor.isAssigned(7, 4));
        assertEquals("Alice", monitor.getClaimedServerName(7, 4));
        // Table 8 has no map entry in zone 4, so the claimed server comes back as -1.
        assertEquals(-1, monitor.getClaimedServer(8, 4));
        assertEquals(100, monitor.getAssigmentTime(7, 4));
        assertTrue(monitor.isRejected(2, 7, 4));
        // Only server 2 rejected, so server 1 is not reported as rejected for the same table and
        // zone.
        assertFalse(monitor.isRejected(1, 7, 4));
        assertEquals("Patio", monitor.getZone(4).getZoneName());
        // A zone id missing from ZONES gives null.
        assertNull(monitor.getZone(5));
        // Both servers list zone 4 in their ZONES, which makes two assigned servers.
        assertEquals(2, monitor.getAssignedServers(4).size());
        assertEquals(1, monitor.getReceivedServers(monitor.getZoneMapEntities()[0]).size());
    }

    @Test
    public void cmsConfigsFallBackToTheirDefaults() {
        CMSPConfigs configs = new CMSPConfigs();
        // Each value below is invalid or out of range for its field, so the reset is expected to
        // replace it.
        configs.pager_timeout = "abc";
        configs.pager_ringtone = "ftp://ring";
        configs.pager_timezone = "UT";
        configs.pager_looking_host = 0;
        configs.pager_auto_disconnect_interval = 8;
        configs.pager_sleep_active = 1;
        configs.static_host_ip = "1.2";
        configs.static_host_port = 80;
        configs.pager_roaming_method = "turn_wifi_off_on";
        configs.resetEmptyValueToDefault();
        // A non-numeric timeout falls back to 15.
        assertEquals("15", configs.pager_timeout);
        // The ftp ringtone is swapped for the default ringtone address.
        assertEquals("http://media.example/pager/ring.wav", configs.pager_ringtone);
        // An unrecognised timezone name is cleared to null rather than defaulted.
        assertNull(configs.pager_timezone);
        assertEquals(2, configs.pager_looking_host);
        // An interval of 8 is reset to 0, while 9 survives the second pass below.
        assertEquals(0, configs.pager_auto_disconnect_interval);
        assertEquals(5, configs.pager_sleep_active);
        // Both the incomplete IP and port 80 are replaced by their defaults.
        assertEquals("127.0.0.1", configs.static_host_ip);
        assertEquals(1983, configs.static_host_port);
        // The roaming method given by name is turned into the PAGER_ROAMING_METHOD3 constant.
        assertEquals(CMSPConfigs.PAGER_ROAMING_METHOD3, configs.pager_roaming_method);

        // A second reset with valid values keeps them, so the reset touches only bad values.
        configs.pager_timeout = "30";
        configs.pager_auto_disconnect_interval = 9;
        configs.resetEmptyValueToDefault();
        assertEquals("30", configs.pager_timeout);
        assertEquals(9, configs.pager_auto_disconnect_interval);
    }

    @Test
    public void cmsConfigsListTheirWifiNetworks() {
        CMSPConfigs configs = new CMSPConfigs();
        configs.pager_ssid = " Lab1 ";
        configs.pager_ssid_password = "abcde";
        configs.pager_ssid2 = "Lab";
        configs.pager_ssid_password2 = "abcdef";
        configs.pager_ssid3 = "Shop";
        configs.pager_ssid_password3 = "abcd";
        configs.pager_ssid_username3 = " staff ";
        configs.pager_wireless_security = " Enterprise ";
        // The single-network form returns only the first SSID and its password, with spaces
        // trimmed.
        assertArrayEquals(new String[] {"Lab1", "abcde"}, configs.toPredefineWifiPasswordString());

        List<String> networks = new ArrayList<>();
        List<String> users = new ArrayList<>();
        // Fills both caller-supplied lists in place.
        configs.toPredefineWifiPasswordStringAndUsernameString(networks, users);
        // Networks come as SSID then password, for all three networks, each trimmed.
        assertEquals(Arrays.asList("Lab1", "abcde", "Lab", "abcdef", "Shop", "abcd"), networks);
        // One username per network, empty where none is set; only the third network has one,
        // trimmed.
        assertEquals(Arrays.asList("", "", "staff"), users);
    }

    @Test
    public void eventTextsDropTheirTableAndZoneLines() {
        // Leading spaces and the *Table and *Zone lines are removed, leaving only the message
        // body.
        assertEquals("Two coffees", EventManager.trimEventMessage("  Two coffees\n*Table: 12\n*Zone: Bar"));
        assertEquals("", EventManager.trimEventMessage("*Table: 12"));
        // Null input gives an empty string.
        assertEquals("", EventManager.trimEventMessage(null));

        SVPPagerEvent event = new SVPPagerEvent();
        event.setSeq(7);
        event.setTableName("12");
        event.setZoneName("Bar");
        // With "Pager Tablet" as the second argument the sequence number is prefixed, giving [7]
        // 12. With "21.31" the table stays 12.
        assertEquals("[7] 12", EventManager.trimEventTableZone(event, "Pager Tablet").getTable());
        assertEquals("12", EventManager.trimEventTableZone(event, "21.31").getTable());
        // The message's *Table and *Zone values override the event's own table and zone, even with
        // a space before the asterisk.
        event.setMessage("Hello\n*Table: Terrace 3\n *Zone: Upstairs");
        SVPPagerEvent trimmed = EventManager.trimEventTableZone(event, "tablet");
        assertEquals("Terrace 3", trimmed.getTable());
        assertEquals("Upstairs", trimmed.getZoneName());
        // The input event still has table 12, so the trimmed result is a separate object.
        assertEquals("12", event.getTable());
    }
}
