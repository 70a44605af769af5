/*
 * Acts as a one-shot signal listener for CellInfoCollector. On the first signal update it stores
 * the GSM level in dBm on the owner, builds records for the current cell and its neighbours
 * through the owner's buildCellJson, and dedups them into the owner's cells. It then notifies the
 * owner's callbacks and unregisters itself.
 */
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

import cn.jiguang.logging.Logger;

final class CellSignalListener extends PhoneStateListener {
  private static final String[] strings;
  
  /**
   * Provides the telephonyManager, the shared record fields and the callbacks.
   */
  final CellInfoCollector owner;
  
  public CellSignalListener(CellInfoCollector owner) {
    this.owner = owner;
  }
  
  @Override
  public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
    super.onSignalStrengthsChanged(signalStrength);
    // Converts the ASU value to dBm, as for the neighbouring cells
    this.owner.signalStrength = signalStrength.getGsmSignalStrength() * 2 - 113;
    JSONArray cells = new JSONArray();
    CellLocation cellLocation;
    try {
      cellLocation = this.owner.telephonyManager.getCellLocation();
    } catch (Exception exception) {
      exception.printStackTrace();
      cellLocation = null;
    } 
    // Without a location no records are built and the owner's cells stay as they were, but
    // callbacks still fire.
    if (cellLocation != null) {
      try {
        if (cellLocation instanceof GsmCellLocation) {
          GsmCellLocation gsmCellLocation = (GsmCellLocation)cellLocation;
          // GSM cells use the converted GSM level, while CDMA cells use getCdmaDbm directly; other
          // location types add nothing.
          cells.put(this.owner.buildCellJson(this.owner.signalStrength, gsmCellLocation.getCid(), gsmCellLocation.getLac()));
        } else if (cellLocation instanceof CdmaCellLocation) {
          CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)cellLocation;
          cells.put(this.owner.buildCellJson(signalStrength.getCdmaDbm(), cdmaCellLocation.getBaseStationId(), cdmaCellLocation.getNetworkId()));
        } 
      } catch (Exception exception1) {
        exception1.printStackTrace();
      } 
      List<NeighboringCellInfo> list = this.owner.telephonyManager.getNeighboringCellInfo();
      // For example, an rssi of 10 becomes -93 dBm.
      if (list != null) {
        Iterator<NeighboringCellInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
          NeighboringCellInfo neighboringCellInfo = iterator.next();
          // Converts the ASU value to dBm
          int dbm = neighboringCellInfo.getRssi() * 2 - 113;
          int cid = neighboringCellInfo.getCid();
          int lac = neighboringCellInfo.getLac();
          // Neighbours with ids of 65535 or more are dropped, the same limit used for GSM and CDMA
          // in buildCellJsonIfValid.
          if (cid < 65535) {
            cells.put(this.owner.buildCellJson(dbm, cid, lac));
          } 
        } 
      } 
      // Replaces the owner's cells with this update's unique records.
      this.owner.dedupCells(cells);
    } 
    this.owner.notifyCallbacks();
    Logger.warn(strings[1], strings[0] + this.owner.signalStrength);
    // Unregistering here means only the first update produces records.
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
