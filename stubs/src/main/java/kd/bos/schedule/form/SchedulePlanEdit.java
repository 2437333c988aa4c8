/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.schedule.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The schedule plan dialog (sch_schedule). Saving a plan that has no job first creates its job (sch_job) from the
 * task the opening form passes (tasknumber, taskname, executor); the saved plan goes back to the opening form and
 * the dialog closes.
 */
public class SchedulePlanEdit extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        DynamicObject plan = getModel().getDataEntity();
        FormShowParameter p = getView().getFormShowParameter();
        if (!"save".equals(((AbstractOperate) args.getSource()).getOperateKey()) || plan.getDynamicObject("job") != null
                || p.getCustomParam("tasknumber") == null) {
            return;
        }
        DynamicObject job = new DynamicObject(EntityMetadataCache.getDataEntityType("sch_job"));
        job.set("number", p.getCustomParam("tasknumber"));
        job.set("name", p.getCustomParam("taskname"));
        job.set("runbyuser", p.getCustomParam("executor"));
        SaveServiceHelper.save(new DynamicObject[] {job});
        plan.set("job", job);
        plan.set("number", p.getCustomParam("tasknumber"));
        plan.set("name", p.getCustomParam("taskname"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("save".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            getView().returnDataToParent(getModel().getDataEntity());
            getView().close();
        }
    }
}
