/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.servicehelper.operation;

import java.lang.reflect.InvocationTargetException;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in internal: the plain operations on records. save stores; submit stores and moves the status
 * (billstatus, or status of base data) A→B; audit B→C; unaudit C→B; unsubmit B→A; delete removes (a bill only
 * in status A); enable/disable set enable to "1"/"0" (true/false for a boolean field). A key whose definition in
 * the entity's metadata names the module's class that does it ("opTypes":{"<key>":{"service":"<class>"}}) runs that
 * class: it is created, given the result (setOperationResult) and called with process(key, records, option). Any
 * other key belongs to services outside the stand-in: it succeeds without changing anything. A record that cannot
 * take the operation gets a validation error; the others go on.
 */
public final class Operations {

    private Operations() {
    }

    public static OperationResult run(String opKey, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setBillCount(objs.length);
        String service = objs.length == 0 ? null : service(objs[0].getDynamicObjectType().getName(), opKey);
        if (service != null) {
            runService(service, opKey, objs, option, result);
            return result;
        }
        for (DynamicObject obj : objs) {
            String error = apply(opKey, obj);
            if (error == null) {
                result.getSuccessPkIds().add(obj.getPkValue());
                String number = number(obj);
                if (number != null) {
                    result.getBillNos().put(obj.getPkValue(), number);
                }
            } else {
                fail(result, obj.getPkValue(), error);
            }
        }
        return result;
    }

    /** The module's class named for the operation in the entity's metadata, or null. */
    private static String service(String entity, String opKey) {
        JSONObject meta = EntityMetadataCache.getFormMeta(entity);
        JSONObject types = meta == null ? null : meta.getJSONObject("opTypes");
        JSONObject def = types == null ? null : types.getJSONObject(opKey);
        return def == null ? null : def.getString("service");
    }

    private static void runService(String className, String opKey, DynamicObject[] objs, OperateOption option,
            OperationResult result) {
        try {
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            service.getClass().getMethod("setOperationResult", OperationResult.class).invoke(service, result);
            service.getClass().getMethod("process", String.class, DynamicObject[].class, OperateOption.class)
                    .invoke(service, opKey, objs, option);
        } catch (InvocationTargetException ex) {
            throw ex.getCause() instanceof RuntimeException re ? re : new KDBizException(className + ": " + ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new KDBizException("Cannot run " + className + ": " + ex);
        }
    }

    /** Stand-in internal: records a validation error on the result (and makes it a failure). */
    static void fail(OperationResult result, Object pk, String message) {
        ValidateResult validation = new ValidateResult();
        validation.getAllErrorInfo().add(new OperateErrorInfo(pk, message));
        result.getValidateResult().getValidateErrors().add(validation);
        result.setSuccess(false);
        int failed = result.getAllErrorOrValidateInfo().size();
        result.setMessage(failed + " of " + result.getBillCount() + " record(s) failed.");
    }

    private static String apply(String opKey, DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        String status = type.getProperty("billstatus") != null ? "billstatus"
                : type.getProperty("status") != null ? "status" : null;
        boolean stored = DataStore.record(type.getName(), obj.getPkValue()) != null;
        switch (opKey) {
            case "save":
                DataStore.save(obj);
                return null;
            case "submit":
                return move(opKey, obj, status, "A", "B");
            case "unsubmit":
                return stored ? move(opKey, obj, status, "B", "A") : notSaved(obj);
            case "audit":
                return stored ? move(opKey, obj, status, "B", "C") : notSaved(obj);
            case "unaudit":
                return stored ? move(opKey, obj, status, "C", "B") : notSaved(obj);
            case "delete":
                if (!stored) {
                    return notSaved(obj);
                }
                if ("billstatus".equals(status) && !isStatus(obj.getString(status), "A")) {
                    return name(obj) + ": a bill in status " + obj.getString(status) + " cannot be deleted.";
                }
                DataStore.delete(type.getName(), obj.getPkValue());
                return null;
            case "enable":
            case "disable":
                if (!stored) {
                    return notSaved(obj);
                }
                IDataEntityProperty enable = type.getProperty("enable");
                if (enable != null) {
                    boolean on = opKey.equals("enable");
                    boolean flag = enable instanceof DynamicProperty dp && "boolean".equals(dp.getFieldType());
                    obj.set("enable", flag ? (Object) on : on ? "1" : "0");
                    DataStore.save(obj);
                }
                return null;
            default:
                return null;
        }
    }

    private static String move(String opKey, DynamicObject obj, String status, String from, String to) {
        if (status != null) {
            String current = obj.getString(status);
            if (!isStatus(current, from)) {
                return name(obj) + ": status " + current + " does not allow " + opKey + ".";
            }
            obj.set(status, to);
        }
        DataStore.save(obj);
        return null;
    }

    /** Is the status the given one (a blank status counts as "A")? */
    private static boolean isStatus(String current, String wanted) {
        return wanted.equals(current == null || current.isBlank() ? "A" : current);
    }

    private static String notSaved(DynamicObject obj) {
        return name(obj) + ": the data has not been saved.";
    }

    private static String number(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        String field = type.getProperty("billno") != null ? "billno" : type.getProperty("number") != null ? "number" : null;
        return field == null ? null : obj.getString(field);
    }

    private static String name(DynamicObject obj) {
        String number = number(obj);
        return number == null || number.isBlank() ? String.valueOf(obj.getPkValue()) : number;
    }
}
