/*
 * Collects the serving and visible mobile cells into a JSON array and then fires one ready
 * callback. Each record holds a signal level in dBm, a cell id and an area code, plus the country
 * code, network code, radio label, operator name and network type. refresh reads operator data
 * from the TelephonyManager and, on API levels above JELLY_BEAN_MR1, walks getAllCellInfo. At or
 * below that level, or when the list is null, it registers a CellSignalListener, which builds
 * records from the next signal-strength update and then unregisters itself. The mcc, mnc,
 * generation, operatorName and networkType fields are shared state copied into every record, so
 * they must be set before buildCellJson runs; results are read back through getCells.
 */
package cn.jiguang.a.a.a;

import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.storage.ClockUtils;
import cn.jiguang.device.ContextHelper;
import cn.jiguang.logging.Logger;

public final class CellInfoCollector {
  /**
   * Filled by the static block; its entries serve as log tags, log messages, JSON keys and the
   * system service name.
   */
  private static final String[] strings;
  /**
   * -1 means unknown; it is reset on each refresh and set only when the operator string is longer
   * than three characters.
   */
  private int mcc = -1;
  
  private int mnc = -1;
  
  private String generation = "";
  
  /**
   * Package-visible so CellSignalListener can write it; holds a dBm value.
   */
  int signalStrength = 0;
  
  /**
   * Kept so stopListening can unregister the same instance later; it is not cleared after
   * unregistering.
   */
  private CellSignalListener listener = null;
  
  /**
   * Takes precedence over fallback in notifyCallbacks.
   */
  private CellInfoCallback callback = null;
  
  /**
   * Replaced by the requester of every refresh call, including a null one.
   */
  private CellInfoRequester fallback = null;
  
  /**
   * Stays null until the first completed dedup; each dedup replaces it rather than merging.
   */
  private JSONArray cells = null;
  
  /**
   * Stays null if getSystemService throws; refresh then catches the failure at getCellLocation and
   * only warns and notifies.
   */
  TelephonyManager telephonyManager;
  
  private Context context;
  
  private String operatorName;
  
  private String networkType;
  
  public CellInfoCollector(Context context) {
    this.operatorName = "";
    this.networkType = "";
    this.context = context;
    try {
      this.telephonyManager = (TelephonyManager)context.getSystemService(strings[2]);
    } catch (Exception exception) {
      Logger.debug(strings[1], strings[0], exception);
    } 
  }
  
  /**
   * Takes every character after the first three when the whole string is at most six long, so
   * "46001" gives 1 because parseInt("01") is 1. A longer string leaves -1, and a parse failure is
   * logged and also returns -1.
   */
  private static int parseMnc(String networkOperator) {
    int mnc = -1;
    try {
      if (networkOperator.length() <= 6)
        mnc = Integer.parseInt(networkOperator.substring(3)); 
    } catch (Exception exception) {
      Logger.info(strings[1], strings[19], exception);
    } 
    return mnc;
  }
  
  /**
   * Radio codes 0 and 3 accept cell ids below 268435455, while 1 and 2 accept ids below 65535; any
   * other case returns null. For example, an id of 70000 is kept for LTE (0) but dropped for GSM
   * (1). Ids at or above the limits, including Integer.MAX_VALUE, are filtered out.
   */
  private JSONObject buildCellJsonIfValid(int dbm, int cellId, int areaCode, int radio) {
    return (cellId >= 268435455 || (radio != 0 && radio != 3)) ? ((cellId >= 65535 || (radio != 1 && radio != 2)) ? null : buildCellJson(dbm, cellId, areaCode)) : buildCellJson(dbm, cellId, areaCode);
  }
  
  /**
   * Combines the arguments with the shared fields and a ClockUtils timestamp. If a put throws, the
   * stack trace is printed and the partly filled object is still returned.
   */
  final JSONObject buildCellJson(int dbm, int cellId, int areaCode) {
    JSONObject cell = new JSONObject();
    try {
      cell.put(strings[29], this.mnc);
      cell.put(strings[23], cellId);
      cell.put(strings[22], this.generation);
      cell.put(strings[21], dbm);
      cell.put(strings[26], this.mcc);
      cell.put(strings[25], this.operatorName);
      cell.put(strings[20], areaCode);
      cell.put(strings[27], this.networkType);
      long time = ClockUtils.getTime();
      Logger.debug(strings[1], strings[28] + time);
      cell.put(strings[24], time);
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
    return cell;
  }
  
  /**
   * Keeps the first copy of each record by checking whether its JSON text already appears in the
   * serialized result, rebuilding that text for every element. A null input leaves cells
   * unchanged.
   */
  void dedupCells(JSONArray found) {
    if (found == null)
      return; 
    JSONArray unique = new JSONArray();
    int i = 0;
    try {
      while (true) {
        if (i < found.length()) {
          JSONObject cell = found.getJSONObject(i);
          if (!unique.toString().contains(cell.toString()))
            unique.put(cell); 
          i++;
          continue;
        } 
        // Assigned only after the full pass, so a JSONException keeps the previous cells.
        this.cells = unique;
        return;
      } 
    } catch (JSONException jSONException) {
      jSONException.printStackTrace();
    } 
  }
  
  /**
   * Only one target is told: callback if set, otherwise fallback; nothing happens when both are
   * null.
   */
  final void notifyCallbacks() {
    Logger.debug(strings[1], strings[30]);
    if (this.callback != null) {
      this.callback.onCellInfoReady();
      return;
    } 
    if (this.fallback != null)
      this.fallback.onCellInfoReady(); 
  }
  
  /**
   * A null requester is only logged, yet notifyCallbacks still runs at the end. The listener paths
   * return early and leave notification to CellSignalListener or to a failed startListening.
   */
  public final void refresh(CellInfoRequester requester) {
    this.fallback = requester;
    if (requester == null) {
      Logger.warn(strings[1], strings[6]);
    } else {
      List<CellInfo> list = null;
      CellLocation cellLocation;
      try {
        cellLocation = this.telephonyManager.getCellLocation();
      } catch (Exception exception) {
        Logger.info(strings[1], strings[11], exception);
        cellLocation = null;
      } 
      if (cellLocation != null) {
        // Cleared first so values from an earlier refresh cannot leak into these records.
        this.mcc = -1;
        this.mnc = -1;
        this.generation = "";
        this.networkType = "";
        this.operatorName = "";
        this.operatorName = this.telephonyManager.getNetworkOperatorName();
        int type = this.telephonyManager.getNetworkType();
        Logger.verbose(strings[10], strings[4] + type);
        // The CDMA family shares one label, LTE has its own, the rest share another
        String str;
        if (type != TelephonyManager.NETWORK_TYPE_CDMA && type != TelephonyManager.NETWORK_TYPE_1xRTT
            && type != TelephonyManager.NETWORK_TYPE_EVDO_0 && type != TelephonyManager.NETWORK_TYPE_EVDO_A
            && type != TelephonyManager.NETWORK_TYPE_EVDO_B && type != TelephonyManager.NETWORK_TYPE_EHRPD) {
          if (type == TelephonyManager.NETWORK_TYPE_LTE) {
            str = strings[12];
          } else {
            str = strings[13];
          } 
        } else {
          str = strings[14];
        } 
        Logger.verbose(strings[10], strings[7] + str);
        this.generation = str;
        // Queries getNetworkType again rather than reusing type.
        this.networkType = ContextHelper.getNetworkTypeName(this.context, this.telephonyManager.getNetworkType());
        Logger.verbose(strings[1], strings[5] + this.generation + strings[9] + this.operatorName + strings[8] + this.networkType);
        try {
          String networkOperator = this.telephonyManager.getNetworkOperator();
          // For "46001", mcc becomes 460 and mnc becomes 1; a string of three characters or fewer
          // keeps both at -1.
          if (networkOperator.length() > 3) {
            this.mcc = Integer.parseInt(networkOperator.substring(0, 3));
            this.mnc = parseMnc(networkOperator);
          } 
        } catch (Exception exception) {
          exception.printStackTrace();
        } 
        JSONArray found = new JSONArray();
        // Older API levels take the listener path instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          startListening();
          return;
        } 
        try {
          list = this.telephonyManager.getAllCellInfo();
        } catch (Exception exception) {
          Logger.error(strings[1], strings[15] + exception);
        } 
        // A null list also falls back to the listener.
        if (list == null) {
          startListening();
          return;
        } 
        for (CellInfo cellInfo : list) {
          if (cellInfo == null)
            Logger.warn(strings[1], strings[3]); 
          JSONObject jSONObject;
          if (cellInfo instanceof CellInfoLte) {
            CellInfoLte cellInfoLte = (CellInfoLte)cellInfo;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
              continue; 
            CellSignalStrengthLte cellSignalStrength = cellInfoLte.getCellSignalStrength();
            CellIdentityLte cellIdentity = cellInfoLte.getCellIdentity();
            // The last argument is the radio code that buildCellJsonIfValid uses to pick the id
            // limit; a null result drops the cell.
            jSONObject = buildCellJsonIfValid(cellSignalStrength.getDbm(), cellIdentity.getCi(), cellIdentity.getTac(), 0);
            if (jSONObject == null)
              continue; 
          } else if (cellInfo instanceof CellInfoGsm) {
            CellInfoGsm cellInfoGsm = (CellInfoGsm)cellInfo;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
              continue; 
            CellSignalStrengthGsm cellSignalStrength = cellInfoGsm.getCellSignalStrength();
            CellIdentityGsm cellIdentity = cellInfoGsm.getCellIdentity();
            jSONObject = buildCellJsonIfValid(cellSignalStrength.getDbm(), cellIdentity.getCid(), cellIdentity.getLac(), 1);
            if (jSONObject == null)
              continue; 
          } else if (cellInfo instanceof CellInfoCdma) {
            CellInfoCdma cellInfoCdma = (CellInfoCdma)cellInfo;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
              continue; 
            CellSignalStrengthCdma cellSignalStrength = cellInfoCdma.getCellSignalStrength();
            CellIdentityCdma cellIdentity = cellInfoCdma.getCellIdentity();
            jSONObject = buildCellJsonIfValid(cellSignalStrength.getDbm(), cellIdentity.getBasestationId(), cellIdentity.getNetworkId(), 2);
            if (jSONObject == null)
              continue; 
          } else {
            // CellInfo subtypes other than these four are skipped.
            if (!(cellInfo instanceof CellInfoWcdma))
              continue; 
            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma)cellInfo;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
              continue; 
            CellSignalStrengthWcdma cellSignalStrength = cellInfoWcdma.getCellSignalStrength();
            CellIdentityWcdma cellIdentity = cellInfoWcdma.getCellIdentity();
            jSONObject = buildCellJsonIfValid(cellSignalStrength.getDbm(), cellIdentity.getCid(), cellIdentity.getLac(), 3);
            if (jSONObject == null)
              continue; 
          } 
          found.put(jSONObject);
        } 
        // Runs even when nothing matched, so cells becomes an empty array.
        dedupCells(found);
      } else {
        Logger.warn(strings[1], strings[16]);
      } 
    } 
    notifyCallbacks();
  }
  
  public final void setCallback(CellInfoCallback callback) {
    this.callback = callback;
  }
  
  /**
   * Unregisters any earlier listener first so only one stays registered. If registration throws,
   * notifyCallbacks runs at once, since no update will ever arrive.
   */
  private void startListening() {
    try {
      stopListening();
      this.listener = new CellSignalListener(this);
      this.telephonyManager.listen(this.listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    } catch (Exception exception) {
      Logger.warn(strings[1], strings[18] + exception.getMessage());
      notifyCallbacks();
    } 
  }
  
  /**
   * Returns null before any refresh has completed a dedup.
   */
  public final JSONArray getCells() {
    return this.cells;
  }
  
  /**
   * Does nothing when the manager or the listener is missing; exceptions from listen are printed
   * and swallowed.
   */
  public final void stopListening() {
    Logger.debug(strings[1], strings[17]);
    try {
      if (this.telephonyManager == null)
        return; 
      if (this.listener == null)
        return; 
      this.telephonyManager.listen(this.listener, PhoneStateListener.LISTEN_NONE);
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  // Decodes the string table: each char is XORed with a key chosen by its position modulo 5
  static {
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "" };
    String[] arrayOfString = new String[31];
    for (int i = 0; i < encoded.length; i++) {
      char[] arrayOfChar = encoded[i].toCharArray();
      for (int j = 0; j < arrayOfChar.length; j++) {
        int key;
        switch (j % 5) {
          case 0:
            key = 61;
            break;
          case 1:
            key = 45;
            break;
          case 2:
            key = 57;
            break;
          case 3:
            key = 79;
            break;
          default:
            key = 104;
            break;
        } 
        arrayOfChar[j] = (char)(arrayOfChar[j] ^ key);
      } 
      arrayOfString[i] = (new String(arrayOfChar)).intern();
    } 
    strings = arrayOfString;
  }
}
