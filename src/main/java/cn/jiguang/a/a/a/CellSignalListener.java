package cn.jiguang.a.a.a;

import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.jiguang.logging.Logger;

final class CellSignalListener extends PhoneStateListener {
  private static final String[] strings;
  
  final CellInfoCollector owner;
  
  public CellSignalListener(CellInfoCollector paramCellInfoCollector) {
    this.owner = paramCellInfoCollector;
  }
  
  @Override
  public final void onSignalStrengthsChanged(SignalStrength paramSignalStrength) {
    super.onSignalStrengthsChanged(paramSignalStrength);
    CellInfoCollector cellInfoCollector = this.owner;
    int i = paramSignalStrength.getGsmSignalStrength();
    // Converts the ASU value to dBm, as for the neighbouring cells
    cellInfoCollector.signalStrength = i * 2 - 113;
    JSONArray jSONArray1 = new JSONArray();
    CellLocation cellLocation;
    try {
      cellLocation = this.owner.telephonyManager.getCellLocation();
    } catch (Exception exception) {
      exception.printStackTrace();
      cellLocation = null;
    } 
    if (cellLocation != null) {
      try {
        if (cellLocation instanceof GsmCellLocation) {
          GsmCellLocation gsmCellLocation = (GsmCellLocation)cellLocation;
          int i1 = gsmCellLocation.getCid();
          int i2 = gsmCellLocation.getLac();
          CellInfoCollector cellInfoCollector1 = this.owner;
          int i3 = cellInfoCollector1.signalStrength;
          jSONArray1.put(cellInfoCollector1.buildCellJson(i3, i1, i2));
        } else {
          boolean bool = cellLocation instanceof CdmaCellLocation;
          if (bool) {
            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)cellLocation;
            int i1 = cdmaCellLocation.getBaseStationId();
            int i2 = cdmaCellLocation.getNetworkId();
            CellInfoCollector cellInfoCollector1 = this.owner;
            int i3 = paramSignalStrength.getCdmaDbm();
            jSONArray1.put(cellInfoCollector1.buildCellJson(i3, i1, i2));
          } 
        } 
      } catch (Exception exception1) {
        exception1.printStackTrace();
      } 
      List<NeighboringCellInfo> list = this.owner.telephonyManager.getNeighboringCellInfo();
      if (list != null) {
        Iterator<NeighboringCellInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
          NeighboringCellInfo neighboringCellInfo = iterator.next();
          int i1 = neighboringCellInfo.getRssi();
          int i2 = 2;
          // Converts the ASU value to dBm
          i1 = i1 * i2 - 113;
          int i3 = neighboringCellInfo.getCid();
          i2 = neighboringCellInfo.getLac();
          if (i3 < 65535) {
            CellInfoCollector cellInfoCollector1 = this.owner;
            JSONObject jSONObject = cellInfoCollector1.buildCellJson(i1, i3, i2);
            jSONArray1.put(jSONObject);
          } 
        } 
      } 
      cellInfoCollector = this.owner;
      cellInfoCollector.dedupCells(jSONArray1);
    } 
    this.owner.notifyCallbacks();
    String str1 = strings[1];
    String str2 = strings[0];
    CellInfoCollector cellInfoCollector2 = this.owner;
    i = cellInfoCollector2.signalStrength;
    StringBuilder stringBuilder = (new StringBuilder(str2)).append(i);
    str2 = stringBuilder.toString();
    Logger.warn(str1, str2);
    this.owner.stopListening();
  }
  
  // Decodes the string table: each char is XORed with a key chosen by its position modulo 5
  static {
    String[] encoded = { "", "" };
    String[] arrayOfString = new String[2];
    for (int i = 0; i < encoded.length; i++) {
      char[] arrayOfChar = encoded[i].toCharArray();
      for (int j = 0; j < arrayOfChar.length; j++) {
        int key;
        switch (j % 5) {
          case 0:
            key = 109;
            break;
          case 1:
            key = 25;
            break;
          case 2:
            key = 59;
            break;
          case 3:
            key = 115;
            break;
          default:
            key = 99;
            break;
        } 
        arrayOfChar[j] = (char)(arrayOfChar[j] ^ key);
      } 
      arrayOfString[i] = (new String(arrayOfChar)).intern();
    } 
    strings = arrayOfString;
  }
}
