/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** An operation about to run or just run on a form or list: key, type, parameters, option. */
public abstract class AbstractOperate {
    private String operateKey;
    private String type;
    private String entityId;
    private IFormView view;
    private OperateOption option = OperateOption.create();
    private final Map<String, Object> parameter = new HashMap<>();
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public void setView(IFormView view) { this.view = view; }
    public OperateOption getOption() { return option; }
    public void setOption(OperateOption option) { this.option = option; }
    public Map<String, Object> getParameter() { return parameter; }
    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
    public void setListSelectedData(ListSelectedRowCollection rows) { this.listSelectedData = rows; }
}
