package kd.fi.aef.logic.datainput;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.fi.aef.common.ArchiveContext;

/**
 *@Description: 单据级数据和附件准备接口
 */
public interface BillInputHandler {
    /**
     * 按期间设置数据集
     * @param context
     * @return
     */
    DataSet prePareDataSetData(ArchiveContext context);

    /**
     * 按单据设置数据集
     * @param context
     * @return
     */
    Map<String, Object> prePareMapData(ArchiveContext context);

    /**
     * 按附件设置List数据集
     * @param context
     * @return
     */
    List<Object> prepareListData(ArchiveContext context);

}
