package kd.bos.entity.datamodel;
/* Stand-in for the host platform (kd.bos): the data model of a form (its field values). */

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    void setValue(String name, Object value);

    void createNewData();

    DynamicObject getDataEntity();
}
