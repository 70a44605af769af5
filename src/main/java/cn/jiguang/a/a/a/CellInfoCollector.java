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
import android.telephony.TelephonyManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.storage.ClockUtils;
import cn.jiguang.device.ContextHelper;
import cn.jiguang.logging.Logger;

public final class CellInfoCollector {
  private static final String[] strings;
  private int mcc = -1;
  
  private int mnc = -1;
  
  private String generation = "";
  
  int signalStrength = 0;
  
  private CellSignalListener listener = null;
  
  private CellInfoCallback callback = null;
  
  private CellInfoRequester fallback = null;
  
  private JSONArray cells = null;
  
  TelephonyManager telephonyManager;
  
  private Context context;
  
  private String operatorName;
  
  private String networkType;
  
  public CellInfoCollector(Context paramContext) {
    this.operatorName = "";
    this.networkType = "";
    this.telephonyManager = null;
    this.context = null;
    this.context = paramContext;
    try {
      this.telephonyManager = (TelephonyManager)paramContext.getSystemService(strings[2]);
      return;
    } catch (Exception exception) {
      Logger.debug(strings[1], strings[0], exception);
      return;
    } 
  }
  
  private static int parseMnc(String paramString) {
    int i = -1;
    try {
      if (paramString.length() <= 6)
        i = Integer.parseInt(paramString.substring(3, paramString.length())); 
    } catch (Exception exception) {
      Logger.info(strings[1], strings[19], exception);
    } 
    return i;
  }
  
  private JSONObject buildCellJsonIfValid(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    return (paramInt2 >= 268435455 || (paramInt4 != 0 && paramInt4 != 3)) ? ((paramInt2 >= 65535 || (paramInt4 != 1 && paramInt4 != 2)) ? null : buildCellJson(paramInt1, paramInt2, paramInt3)) : buildCellJson(paramInt1, paramInt2, paramInt3);
  }
  
  final JSONObject buildCellJson(int paramInt1, int paramInt2, int paramInt3) {
    JSONObject jSONObject = new JSONObject();
    try {
      jSONObject.put(strings[29], this.mnc);
      jSONObject.put(strings[23], paramInt2);
      jSONObject.put(strings[22], this.generation);
      jSONObject.put(strings[21], paramInt1);
      jSONObject.put(strings[26], this.mcc);
      jSONObject.put(strings[25], this.operatorName);
      jSONObject.put(strings[20], paramInt3);
      jSONObject.put(strings[27], this.networkType);
      String str1 = strings[24];
      long l = ClockUtils.getTime();
      Logger.debug(strings[1], strings[28] + l);
      jSONObject.put(str1, l);
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
    return jSONObject;
  }
  
  void dedupCells(JSONArray paramJSONArray) {
    if (paramJSONArray == null)
      return; 
    JSONArray jSONArray = new JSONArray();
    int i = 0;
    try {
      while (true) {
        if (i < paramJSONArray.length()) {
          JSONObject jSONObject = paramJSONArray.getJSONObject(i);
          String str = jSONArray.toString();
          String json = jSONObject.toString();
          boolean bool = str.contains(json);
          if (!bool)
            jSONArray.put(jSONObject); 
          i++;
          continue;
        } 
        this.cells = jSONArray;
        return;
      } 
    } catch (JSONException jSONException) {
      jSONException.printStackTrace();
      return;
    } 
  }
  
  final void notifyCallbacks() {
    Logger.debug(strings[1], strings[30]);
    if (this.callback != null) {
      this.callback.onCellInfoReady();
      return;
    } 
    if (this.fallback != null)
      this.fallback.onCellInfoReady(); 
  }
  
  public final void refresh(CellInfoRequester paramCellInfoRequester) {
    this.fallback = paramCellInfoRequester;
    if (paramCellInfoRequester == null) {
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
        this.mcc = -1;
        this.mnc = -1;
        this.generation = "";
        this.networkType = "";
        this.operatorName = "";
        this.operatorName = this.telephonyManager.getNetworkOperatorName();
        int type = this.telephonyManager.getNetworkType();
        Logger.verbose(strings[10], strings[4] + type);
        // Network types 4, 5, 6, 7, 12 and 14 share one label, 13 has its own, the rest share another
        String str;
        if (type != 4 && type != 7 && type != 5 && type != 6 && type != 12 && type != 14) {
          if (type == 13) {
            str = strings[12];
          } else {
            str = strings[13];
          } 
        } else {
          str = strings[14];
        } 
        Logger.verbose(strings[10], strings[7] + str);
        this.generation = str;
        this.networkType = ContextHelper.getNetworkTypeName(this.context, this.telephonyManager.getNetworkType());
        Logger.verbose(strings[1], strings[5] + this.generation + strings[9] + this.operatorName + strings[8] + this.networkType);
        try {
          String networkOperator = this.telephonyManager.getNetworkOperator();
          if (networkOperator.length() > 3) {
            this.mcc = Integer.parseInt(networkOperator.substring(0, 3));
            this.mnc = parseMnc(networkOperator);
          } 
        } catch (Exception exception) {
          exception.printStackTrace();
        } 
        JSONArray jSONArray = new JSONArray();
        if (Build.VERSION.SDK_INT <= 17) {
          startListening();
          return;
        } 
        try {
          list = this.telephonyManager.getAllCellInfo();
        } catch (Exception exception) {
          Logger.error(strings[1], strings[15] + exception);
        } 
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
            if (Build.VERSION.SDK_INT <= 17)
              continue; 
            CellSignalStrengthLte cellSignalStrength = cellInfoLte.getCellSignalStrength();
            CellIdentityLte cellIdentity = cellInfoLte.getCellIdentity();
            jSONObject = buildCellJsonIfValid(cellSignalStrength.getDbm(), cellIdentity.getCi(), cellIdentity.getTac(), 0);
            if (jSONObject == null)
              continue; 
          } else if (cellInfo instanceof CellInfoGsm) {
            CellInfoGsm cellInfoGsm = (CellInfoGsm)cellInfo;
            if (Build.VERSION.SDK_INT <= 17)
              continue; 
            CellSignalStrengthGsm cellSignalStrength = cellInfoGsm.getCellSignalStrength();
            CellIdentityGsm cellIdentity = cellInfoGsm.getCellIdentity();
            jSONObject = buildCellJsonIfValid(cellSignalStrength.getDbm(), cellIdentity.getCid(), cellIdentity.getLac(), 1);
            if (jSONObject == null)
              continue; 
          } else if (cellInfo instanceof CellInfoCdma) {
            CellInfoCdma cellInfoCdma = (CellInfoCdma)cellInfo;
            if (Build.VERSION.SDK_INT <= 17)
              continue; 
            CellSignalStrengthCdma cellSignalStrength = cellInfoCdma.getCellSignalStrength();
            CellIdentityCdma cellIdentity = cellInfoCdma.getCellIdentity();
            jSONObject = buildCellJsonIfValid(cellSignalStrength.getDbm(), cellIdentity.getBasestationId(), cellIdentity.getNetworkId(), 2);
            if (jSONObject == null)
              continue; 
          } else {
            if (!(cellInfo instanceof CellInfoWcdma))
              continue; 
            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma)cellInfo;
            if (Build.VERSION.SDK_INT <= 17)
              continue; 
            CellSignalStrengthWcdma cellSignalStrength = cellInfoWcdma.getCellSignalStrength();
            CellIdentityWcdma cellIdentity = cellInfoWcdma.getCellIdentity();
            jSONObject = buildCellJsonIfValid(cellSignalStrength.getDbm(), cellIdentity.getCid(), cellIdentity.getLac(), 3);
            if (jSONObject == null)
              continue; 
          } 
          jSONArray.put(jSONObject);
        } 
        dedupCells(jSONArray);
      } else {
        Logger.warn(strings[1], strings[16]);
      } 
    } 
    notifyCallbacks();
  }
  
  public final void setCallback(CellInfoCallback paramCellInfoCallback) {
    this.callback = paramCellInfoCallback;
  }
  
  private void startListening() {
    try {
      stopListening();
      this.listener = new CellSignalListener(this);
      this.telephonyManager.listen(this.listener, 256);
      return;
    } catch (Exception exception) {
      String str1 = strings[1];
      StringBuilder stringBuilder = new StringBuilder();
      String str2 = strings[18];
      stringBuilder = stringBuilder.append(str2);
      String str3 = exception.getMessage();
      Logger.warn(str1, stringBuilder.append(str3).toString());
      notifyCallbacks();
      return;
    } 
  }
  
  public final JSONArray getCells() {
    return this.cells;
  }
  
  public final void stopListening() {
    Logger.debug(strings[1], strings[17]);
    try {
      if (this.telephonyManager == null)
        return; 
      if (this.listener == null)
        return; 
      this.telephonyManager.listen(this.listener, 0);
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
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
