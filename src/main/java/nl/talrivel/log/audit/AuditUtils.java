/*
 * Helpers around the Mendix runtime for audit logging: a named log node, reflective access to
 * private runtime fields, registering an audit callback as a user action, and formatting the
 * action stack and changed members. registerAuditAction reads the static core field through
 * getCore, finds its two-parameter registerUserAction method and invokes it with the callback
 * wrapped in AuditFunction. The reflective getters catch every exception and return null, so
 * callers must handle null.
 */
package nl.talrivel.log.audit;

import com.mendix.core.Core;
import com.mendix.core.action.user.LoginAction;
import com.mendix.logging.ILogNode;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.ICoreAction;
import com.mendix.systemwideinterfaces.core.IMendixObject;
import com.mendix.systemwideinterfaces.core.IMendixObjectMember;
import com.mendix.thirdparty.org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class AuditUtils {

    public static ILogNode getAuditLogger() {
        return Core.getLogger("AuditLogger");
    }

    public static void registerAuditAction(
            String qualifiedName,
            final BiFunction<IContext, IMendixObject, Void> function
    ) throws IllegalAccessException, InvocationTargetException {
            // this reflection operation is required currently since the method is otherwise not visible
            Object core = getCore();
            // Picks the first declared method named registerUserAction with two parameters, in
            // whatever order getDeclaredMethods yields them.
            Method registerMethod = Arrays.stream(core.getClass().getDeclaredMethods()).filter(m -> m.getName().equals("registerUserAction") && m.getParameterCount() == 2).findFirst().orElse(null);
            registerMethod.invoke(core, qualifiedName, new AuditFunction(function));
    }

    /**
     * Tries the given loader, then each parent in turn, initializing the class when it is found;
     * returns null once a loader with no parent also fails.
     */
    public static Class<?> loadClassFromParents(ClassLoader loader, String name) {
        while (true) {
            try {
                return Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                if (loader.getParent() == null) {
                    return null;
                }

                loader = loader.getParent();
                // do nothing, just reiterate
            }
        }
    }

    public static ClassLoader getCoreClassLoader() {
        try {
            return getCore().getClass().getClassLoader();
        } catch (Exception e) {
            // Falls back to this class's loader when the core object cannot be reached, for
            // example when getCore returns null and getClass throws.
            return AuditUtils.class.getClassLoader();
        }
    }

    public static Object getLoginHandler(LoginAction loginAction) {
        try {
            Field f = LoginAction.class.getDeclaredField("handler");
            f.setAccessible(true);
            return f.get(loginAction);
        } catch (Exception e) {
            // Ignore
        }
        return null;
    }

    public static Object getCurrentRequest(Object handler) {
        try {
            // The lookup covers only the handler's own class, not its superclasses, so a
            // currentRequest field declared in a parent yields null, as does a null handler.
            Field f = handler.getClass().getDeclaredField("currentRequest");
            f.setAccessible(true);
            return f.get(handler);
        } catch (Exception e) {
            // Ignore
        }
        return null;
    }

    @SuppressWarnings("JavaReflectionMemberAccess")
    private static Object getCore() {
        try {
            Field f = Core.class.getDeclaredField("core");
            f.setAccessible(true);
            // The field is static, so null is passed as the receiver.
            return f.get(null);
        } catch (Exception e) {
            // Ignore
        }
        return null;
    }

    /**
     * Traverse backwards the action path and assemble JSON results about the action path.
     *
     * @param context context where to start the action path determination
     * @return the concatenated representation of the nested actions
     */
    public static String getActionPath(IContext context) {
        if (context == null) {
            return "";
        }
        List<String> info = new ArrayList<>();
        // Walks from index size minus 3 down to 0, leaving out the last two stack entries; with 5
        // actions, indices 2, 1 and 0 are listed, and a stack of 2 or fewer gives an empty path.
        for (int i = context.getActionStack().size() - 3; i >= 0; i--) {
            ICoreAction action = context.getActionStack().get(i);
            String actionInfo;
            if (action == null) {
                actionInfo = "";
            } else if (!action.getClass().getName().equals("com.mendix.modules.microflowengine.microflow.impl.MicroflowImpl")) {
                actionInfo = action.getMetaInfo().toString();
            } else {
                JSONObject meta = action.getMetaInfo();
                String path = meta.getString("name");
                if (!meta.has("current_activity")) {
                    actionInfo = path;
                } else {
                    JSONObject currentActivity = meta.getJSONObject("current_activity");
                    String type = currentActivity.getString("type");
                    String iterationInfo = "";
                    if (meta.has("iteration") && meta.has("iterations")) {
                        iterationInfo = meta.getInt("iteration") + " of " + meta.getInt("iterations");
                    }
                    String caption = currentActivity.has("caption") ? currentActivity.getString("caption") : "";
                    // For example, path "M" at iteration 2 of 5 with activity type "T" and caption
                    // "Save" gives M [2 of 5] (T : 'Save'); with no caption the quotes stay empty.
                    actionInfo = path + (iterationInfo.isEmpty() ? "" : " [" + iterationInfo + "]") + " (" + type + " : '" + caption + "')";
                }
            }

            info.add("\t\t" + actionInfo);
        }

        if (info.isEmpty()) {
            return "";
        }
        // The result starts with a line separator, then a tab and Path:, then each entry on its
        // own line behind two tabs.
        return String.format("%s\tPath:%s%s", System.lineSeparator(), System.lineSeparator(), String.join(System.lineSeparator(), info));
    }

    /**
     * Collect the auditable changes from the provided membership object. Auditable changes are all changed attributes
     * not being changedDate, or changedBy system attribute and containing a different value then the original value.
     *
     * @param context     context
     * @param mxObject    mxobject
     * @return auditable changes
     */
    public static List<? extends IMendixObjectMember<?>> getAuditableChanges(IContext context, IMendixObject mxObject) {
        List<? extends IMendixObjectMember<?>> allChanges = mxObject.getChangedMembers(context);
        if (allChanges == null) {
            return new ArrayList<>();
        }

        return allChanges.stream()
                .filter(m -> {
                    String name = m.getName();
                    // The name check is exact, so any other spelling of these system members
                    // passes the filter.
                    if ("changedDate".equals(name) || "System.changedBy".equals(name)) {
                        return false;
                    } else {
                        Object originalValue = m.getOriginalValue(context);
                        Object newValue = m.getValue(context);

                        // A member counts as changed when the values differ by equals or exactly
                        // one side is null; null to null is dropped.
                        if (originalValue != null) {
                            return !originalValue.equals(newValue);
                        } else {
                            return newValue != null;
                        }
                    }
                })
                .collect(Collectors.toList());
    }

}
