/*
 * Hands out DataProvider instances: each call builds a new object, a TestDataProvider for bills or
 * a DefaultVoucherDataProvider for vouchers.
 */
package kd.fi.aef.logic.datainput;

import kd.fi.aef.logic.datainput.impl.DefaultVoucherDataProvider;
import kd.fi.aef.logic.datainput.impl.TestDataProvider;

/**
 * @Description: 数据提供者工厂
 */
public class DataProviderFactory {

    /**
     * 获取数据提供者实现，每次调用返回新实例
     * @return
     */
    public static DataProvider getCurrentDataProvider() {
        return new TestDataProvider();
    }
    
    public static DataProvider getCurrentVoucherDataProvider() {
        return new DefaultVoucherDataProvider();

    }
}
