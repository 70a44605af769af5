package cn.jiguang.a.a.a;

/**
 * Told when CellInfoCollector has gathered the cells (set with CellInfoCollector.setCallback).
 */
public interface CellInfoCallback {
    /**
     * Carries no data; the gathered cells are not passed to this call.
     */
    void onCellInfoReady();
}
