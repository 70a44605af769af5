package cn.jiguang.a.a.a;

/**
 * The caller of CellInfoCollector.refresh, told when the cells are gathered.
 */
public interface CellInfoRequester {
    /**
     * Same signal as CellInfoCallback, but meant for the caller that asked for the refresh.
     */
    void onCellInfoReady();
}
