/*
 * Tests CellInfoCollector under Robolectric by loading a shadowed TelephonyManager with cell
 * lists, a location, an operator and a signal strength. Each test then checks what the collector
 * exposes: its private mcc, mnc and networkType read by reflection, its cells array, and whether
 * the requester or a set callback was told. The counters are instance fields, so every test starts
 * at zero.
 */
package cn.jiguang.a.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import cn.jiguang.reflect.FieldUtils;

/**
 * The collector asks for its TelephonyManager under a hidden service name (""). The caller here
 * hands it a ContextWrapper that answers that name with the telephony service; the plain
 * application context gives it none.
 */
@RunWith(RobolectricTestRunner.class)
public class CellInfoCollectorTest {

    private Context telephonyContext;
    private ShadowTelephonyManager shadowTm;
    /**
     * Counts the requester's onCellInfoReady calls, so a test can see whether the collector
     * reported and how often.
     */
    private final AtomicInteger told = new AtomicInteger();
    private final CellInfoRequester requester = new CellInfoRequester() {
        @Override
        public void onCellInfoReady() {
            told.incrementAndGet();
        }
    };

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        telephonyContext = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                // Only the empty name is rewritten; every other service name passes through
                // unchanged to the application.
                return super.getSystemService(name.isEmpty() ? Context.TELEPHONY_SERVICE : name);
            }
        };
        // The wrapper delegates to the same application, so this shadow configures the
        // TelephonyManager that the collector receives through telephonyContext.
        shadowTm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(10, 20);
        shadowTm.setCellLocation(location);
        // The first test reads "46001" back as mcc 460 and mnc 1: its first three digits, then the
        // remaining "01".
        shadowTm.setNetworkOperator("46001");
        shadowTm.setNetworkOperatorName("op");
        shadowTm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
    }

    /**
     * Each builder returns a cell of one radio type in which only the given id varies, so calling
     * lte(100) twice yields two matching cells.
     */
    private static CellInfo lte(int ci) {
        return CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).setTac(1).build()).build();
    }

    private static CellInfo gsm(int cid) {
        return CellInfoGsmBuilder.newBuilder()
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(cid).setLac(2).build()).build();
    }

    private static CellInfo wcdma(int cid) {
        return CellInfoWcdmaBuilder.newBuilder()
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setCid(cid).setLac(3).build()).build();
    }

    private static CellInfo cdma(int bid) {
        CellInfoCdma info = new CellInfoCdma();
        info.setCellIdentity(new CellIdentityCdma(4, 5, bid, 0, 0, null, null));
        return info;
    }

    /**
     * Reads a private field of the collector by name through reflection, so renaming that field
     * breaks the test only at run time.
     */
    private static Object field(CellInfoCollector c, String name) throws Exception {
        return FieldUtils.getFieldValue(FieldUtils.getField(CellInfoCollector.class, name), c);
    }

    @Test
    public void refreshHandsDedupedCellsToTheRequester() throws Exception {
        // Five cells of four types reach the collector; the first and last are both LTE id 100, so
        // one is a duplicate.
        shadowTm.setAllCellInfo(Arrays.asList(lte(100), gsm(200), cdma(300), wcdma(400), lte(100)));
        CellInfoCollector collector = new CellInfoCollector(telephonyContext);
        collector.refresh(requester);

        // A single refresh with no callback set tells the requester exactly once.
        assertEquals(1, told.get());
        assertEquals(460, field(collector, "mcc"));
        assertEquals(1, field(collector, "mnc"));
        assertEquals("lte", field(collector, "networkType"));
        // every field of a cell is put under the hidden key "": the last one, the time, is all a
        // cell keeps, so the cells collapse into one (two if the clock ticked a second meanwhile)
        JSONArray cells = collector.getCells();
        assertTrue(cells.length() >= 1 && cells.length() <= 2);
        assertEquals(1, cells.getJSONObject(0).length());
        assertTrue(cells.getJSONObject(0).has(""));
    }

    @Test
    public void cellsPastTheIdLimitsAreDroppedAndTheCallbackWins() {
        // Ids at these values are filtered out before the array is built, as the empty result
        // below shows.
        shadowTm.setAllCellInfo(Arrays.asList(lte(268435455), gsm(65535), cdma(65535), wcdma(268435455)));
        final AtomicInteger callback = new AtomicInteger();
        CellInfoCollector collector = new CellInfoCollector(telephonyContext);
        collector.setCallback(new CellInfoCallback() {
            @Override
            public void onCellInfoReady() {
                callback.incrementAndGet();
            }
        });
        collector.refresh(requester);
        assertEquals(0, collector.getCells().length());
        // With a callback set, the callback gets the notice and the requester gets none, so only
        // one of the two is told.
        assertEquals(1, callback.get());
        assertEquals(0, told.get());
    }

    @Test
    public void noCellLocationLogsAndStillNotifies() {
        // the plain application context has no service named "": no TelephonyManager, no location
        CellInfoCollector plain = new CellInfoCollector(RuntimeEnvironment.getApplication());
        plain.refresh(requester);
        assertEquals(1, told.get());
        // Without a location the cells stay null rather than an empty array, yet the requester is
        // still told.
        assertNull(plain.getCells());

        // Clearing the location on the shared shadow reaches the collector built next, and told
        // keeps counting across both halves of the test, hence 2.
        shadowTm.setCellLocation(null);
        CellInfoCollector collector = new CellInfoCollector(telephonyContext);
        collector.refresh(requester);
        assertEquals(2, told.get());
        assertNull(collector.getCells());
    }

    @Test
    public void withoutACellListTheListenerTurnsASignalChangeIntoCells() {
        // With no cell list the collector cannot answer at once: it registers a listener and tells
        // nobody yet, as the next two checks show.
        shadowTm.setAllCellInfo(null);
        CellInfoCollector collector = new CellInfoCollector(telephonyContext);
        collector.refresh(requester);
        assertEquals(0, told.get());
        assertTrue(shadowTm.getListener() instanceof CellSignalListener);

        SignalStrength strength = SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Arrays.<CellSignalStrength>asList(new CellSignalStrengthGsm(-75, 0, 0))).build();
        // Setting the signal strength on the shadow fires the registered listener, which completes
        // the refresh and tells the requester.
        shadowTm.setSignalStrength(strength);
        assertEquals(1, told.get());
        assertEquals(-75, collector.signalStrength); // the serving cell's dBm, as the other cells give it
        // the cell of the GSM location
        assertEquals(1, collector.getCells().length());
        // it stopped listening: a second change reaches nobody
        shadowTm.setSignalStrength(strength);
        assertEquals(1, told.get());
    }
}
