/*
 * Test subclass of DataProvider whose getBillData passes straight through to the parent for the
 * given archive context.
 */
package kd.fi.aef.logic.datainput.impl;

import java.util.List;

import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.logic.datainput.DataProvider;
import kd.fi.aef.logic.model.Bill;

public class TestDataProvider extends DataProvider {
    @Override
    public List<Bill> getBillData(ArchiveContext context) {
        return super.getBillData(context);
    }
}
