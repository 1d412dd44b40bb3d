// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.basis.impl;

import com.mendix.basis.action.user.UserCommitListener;
import com.mendix.basis.action.user.UserDeleteListener;
import com.mendix.core.action.user.LoginAction;
import com.mendix.core.actionmanagement.ActionListener;
import com.mendix.core.actionmanagement.ListenersRegistry;
import com.mendix.core.conf.Configuration;
import com.mendix.m2ee.api.IMxRuntimeRequest;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.ICoreAction;
import com.mendix.systemwideinterfaces.core.IMendixIdentifier;
import com.mendix.systemwideinterfaces.core.IMendixObject;
import com.mendix.systemwideinterfaces.core.IMendixObjectMember;
import com.mendix.systemwideinterfaces.core.ISession;
import com.mendix.systemwideinterfaces.core.UserAction;
import com.mendix.systemwideinterfaces.core.UserActionListener;
import com.mendix.systemwideinterfaces.core.meta.IMetaObject;
import com.mendix.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import scala.Function2;

/**
 * The host: holds the registered user actions and listeners, and instantiates, commits and deletes
 * objects, logs users in and makes contexts the way the runtime runs a module's code.
 */
public class MxRuntime {

  public static final MxRuntime INSTANCE = new MxRuntime();

  private final Map<String, Function2<IContext, Object[], Object>> userActions = new HashMap<>();
  private final AtomicLong ids = new AtomicLong();
  private final UUID projectId = UUID.randomUUID();
  private ListenersRegistry listenersRegistry = new ListenersRegistry();
  private Configuration configuration = new Configuration("http://localhost:8080/");

  /**
   * Starts the host afresh: no user actions or listeners, the given application root URL.
   */
  public static MxRuntime boot(String applicationRootUrl) {
    INSTANCE.userActions.clear();
    INSTANCE.listenersRegistry = new ListenersRegistry();
    INSTANCE.configuration = new Configuration(applicationRootUrl);
    return INSTANCE;
  }

  public void registerUserAction(String name, Function2<IContext, Object[], Object> action) {
    userActions.put(name, action);
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public UUID getProjectId() {
    return projectId;
  }

  public ListenersRegistry getListenersRegistry() {
    return listenersRegistry;
  }

  public IContext createContext(String userName, Set<String> roles, IMxRuntimeRequest request, ICoreAction... actionStack) {
    return new Context(new Session(userName, roles), request, new ArrayList<>(Arrays.asList(actionStack)));
  }

  public MxObject instantiate(String type, boolean persistable, String... attributeNames) {
    return new MxObject(type, ids.incrementAndGet(), new MetaObject(persistable, attributeNames));
  }

  public void commit(IContext context, MxObject object) {
    runEvents(context, object, UserCommitListener.class, ActionListener::getBeforeEvents);
    object.store();
    runEvents(context, object, UserCommitListener.class, ActionListener::getAfterEvents);
  }

  /**
   * Only the delete events run here, and the object keeps its values and state. This differs from
   * the Mendix runtime, where a delete removes the object.
   */
  public void delete(IContext context, MxObject object) {
    runEvents(context, object, UserDeleteListener.class, ActionListener::getBeforeEvents);
    runEvents(context, object, UserDeleteListener.class, ActionListener::getAfterEvents);
  }

  /**
   * Runs the check of each listener registered for LoginAction. The stand-in keeps no accounts,
   * so any password is taken.
   */
  public ISession login(String userName, String password, IMxRuntimeRequest request) throws Exception {
    Context context = new Context(new Session(userName, Set.of()), request, new ArrayList<>());
    LoginAction action = new LoginAction(context, userName, request);
    for (ActionListener listener : listenersRegistry.getListeners()) {
      if (listener instanceof UserActionListener && ((UserActionListener<?>) listener).getTargetClass() == LoginAction.class) {
        listener.check(action);
      }
    }
    return action.executeAction();
  }

  /**
   * The object action and the running event sit on top of the action stack while the event runs.
   */
  private void runEvents(IContext context, MxObject object, Class<? extends ActionListener> listenerClass,
      Function<ActionListener, List<String>> events) {
    for (ActionListener listener : listenersRegistry.getListeners()) {
      if (!listenerClass.isInstance(listener)) {
        continue;
      }
      for (String name : events.apply(listener)) {
        List<ICoreAction> stack = context.getActionStack();
        stack.add(new HostAction(context, listenerClass.getSimpleName()));
        stack.add(new HostAction(context, name));
        try {
          userActions.get(name).apply(context, new Object[] {object});
        } finally {
          stack.remove(stack.size() - 1);
          stack.remove(stack.size() - 1);
        }
      }
    }
  }

  private static final class HostAction extends UserAction<Object> {
    private final String name;

    private HostAction(IContext context, String name) {
      super(context);
      this.name = name;
    }

    @Override
    public com.mendix.thirdparty.org.json.JSONObject getMetaInfo() {
      return new com.mendix.thirdparty.org.json.JSONObject().put("name", name);
    }

    @Override
    public Object executeAction() {
      return null;
    }
  }

  private record Session(String getUserName, Set<String> getUserRolesNames) implements ISession {
  }

  private record Context(ISession getSession, IMxRuntimeRequest request, List<ICoreAction> getActionStack) implements IContext {
    public Optional<IMxRuntimeRequest> getRuntimeRequest() {
      return Optional.ofNullable(request);
    }
  }

  private record MetaObject(boolean isPersistable, String... names) implements IMetaObject {
    public List<IMetaPrimitive> getDeclaredMetaPrimitives() {
      return Arrays.stream(names).map(name -> (IMetaPrimitive) () -> name).collect(Collectors.toList());
    }
  }

  /**
   * An object of an entity: new until committed; its values then become the original ones.
   */
  public static final class MxObject implements IMendixObject {
    private final String type;
    private final long id;
    private final IMetaObject metaObject;
    private final Map<String, Object> originalValues = new LinkedHashMap<>();
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> changedNames = new LinkedHashSet<>();
    private boolean isNew = true;

    private MxObject(String type, long id, IMetaObject metaObject) {
      this.type = type;
      this.id = id;
      this.metaObject = metaObject;
    }

    public MxObject setValue(IContext context, String name, Object value) {
      values.put(name, value);
      changedNames.add(name);
      return this;
    }

    private void store() {
      originalValues.putAll(values);
      changedNames.clear();
      isNew = false;
    }

    public String getType() {
      return type;
    }

    public IMendixIdentifier getId() {
      return () -> id;
    }

    public IMetaObject getMetaObject() {
      return metaObject;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(IContext context, String name) {
      return (T) values.get(name);
    }

    /**
     * Every member set since the last commit, whether or not its value differs.
     */
    public List<? extends IMendixObjectMember<?>> getChangedMembers(IContext context) {
      return changedNames.stream()
        .map(name -> new Member(name, originalValues.get(name), values.get(name)))
        .collect(Collectors.toList());
    }

    public boolean isNew() {
      return isNew;
    }

    public boolean isChanged() {
      return !changedNames.isEmpty();
    }
  }

  private record Member(String getName, Object originalValue, Object value) implements IMendixObjectMember<Object> {
    public Object getOriginalValue(IContext context) {
      return originalValue;
    }

    public Object getValue(IContext context) {
      return value;
    }
  }
}
