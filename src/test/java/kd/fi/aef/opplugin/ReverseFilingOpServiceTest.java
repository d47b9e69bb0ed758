package kd.fi.aef.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import example.ArchiveExample;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

public class ReverseFilingOpServiceTest {

    @After
    public void stopServer() {
        ArchiveExample.server.stop();
    }

    @Test
    public void reversesArchivedVouchersAndReportsAMissingRecord() throws Exception {
        ArchiveExample.run("example/vouchers.json", "schemes=1", "archivetype=finance", "org=100", "booktype=10",
                "startperiod=202401", "endperiod=202401", "app_id=gl", "period=202401");
        List<Long> ids = new ArrayList<>();
        for (DynamicObject record : EntityStore.rows("aef_acelre")) {
            ids.add(record.getLong("id"));
        }
        ids.add(42L);
        OperateOption option = OperateOption.create();
        option.setVariableValue("reason", "wrong period");

        OperationResult result = new ReverseFilingOpService().reverse("aef_acelre", ids, option);

        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorInfo().size());
        assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("42"));
        assertEquals(3, result.getSuccessPkIds().size());
        for (DynamicObject record : EntityStore.rows("aef_acelre")) {
            assertEquals("2", record.getString("type"));
            assertEquals("wrong period", record.getString("reason"));
        }
        assertTrue(ArchiveExample.server.received().stream().anyMatch(line -> line.startsWith("delete ") && line.endsWith("removed 4")));
    }
}
