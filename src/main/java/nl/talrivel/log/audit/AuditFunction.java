/*
 * Wraps a BiFunction as a Scala two-argument function so it can be registered as a user action.
 * apply casts the first argument to IMendixObject and passes it with the context to the wrapped
 * function when the object is persistable or has no meta object.
 */
package nl.talrivel.log.audit;

import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IMendixObject;

import java.util.function.BiFunction;

import scala.runtime.AbstractFunction2;

final class AuditFunction extends AbstractFunction2<IContext, Object[], Object> {

    private BiFunction function;

    AuditFunction(BiFunction function) {
        this.function = function;
    }

    @Override
    public final Object apply(IContext ctx, Object[] args) {
        return handleEvent(ctx, args);
    }

    private Object handleEvent(IContext ctx, Object[] args) {
        try {
            IMendixObject mxObject = (IMendixObject) args[0];
            if (mxObject == null) {
                return Boolean.TRUE;
            }
            if (mxObject.getMetaObject() == null || mxObject.getMetaObject().isPersistable()) {
                // only apply audit logging on persistable objects
                this.function.apply(ctx, mxObject);
            }
        } catch (Exception e) {
            AuditUtils.getAuditLogger().error(e.getMessage(), e);
        }
        // Every path returns TRUE, including a null object and a caught exception.
        return Boolean.TRUE;
    }

}
