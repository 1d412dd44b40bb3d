package nl.talrivel.log.audit;

import com.mendix.core.Core;
import com.mendix.core.CoreException;
import com.mendix.core.actionmanagement.ActionListener;
import com.mendix.logging.ILogNode;
import com.mendix.logging.LogLevel;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IMendixObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * A utility class to register the custom logger which audit all data changes to the database
 *
 */
public class RegisterAuditLogger  {

	private LogLevel level;
	private   Pattern deleteIgnorePattern;
	private   Pattern createPattern;
	private   Pattern changePattern;
	private ILogNode logNode;

	private AuditWriter auditWriter=new AuditWriter();


	public RegisterAuditLogger(LogLevel level,String deleteIgnorePattern,String createPattern,String changePattern) {
		this.level=level;
            // Entity names are lowercased and patterns compiled case-insensitive, so matching ignores
            // case. matches() needs the whole qualified name to match, not a substring.
            this.deleteIgnorePattern=Pattern.compile(deleteIgnorePattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		this.createPattern=Pattern.compile(createPattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		this.changePattern=Pattern.compile(changePattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);


	}



	/**
	 * SneakyThrows lets the checked reflection exceptions propagate without declaring them.
	 */
	@SneakyThrows
	public void  executeAction(){
		String loggerName="AuditLogger";
		logNode = Core.getLogger(loggerName);

		// Register create action using reflection
		String createAction = loggerName + "Create";
		registerAction(createAction, (ctxt, mxo) -> {
			if (! createPattern.matcher(mxo.getType().toLowerCase()).matches())
				return null;
	
			// Create and change both hook the same commit before-event, so isNew() decides which
			// one logs a given commit.
			if(!mxo.isNew())
				return null;
		
			auditWriter.write( logNode,level,ctxt,mxo, "Create");
			return null;
		});
		
		// Add commit listener for create
		// Try to find UserCommitListener in the same classloader context as the core
		Class<?> commitListenerClass = loadClassFromParents(getCoreClassLoader(), "com.mendix.basis.action.user.UserCommitListener");
		registerBeforeListener(createAction, commitListenerClass);

		// Register change action using reflection
		String changeAction = loggerName + "Change";
		registerAction(changeAction, (ctxt, mxo) -> {
			if (! changePattern.matcher(mxo.getType().toLowerCase()).matches())
				return null;
		//we dont log if something new is saved
			if( (!mxo.isNew()) && mxo.isChanged() ) {
				auditWriter.write(logNode, level, ctxt, mxo, "Change");
			}	return null;
		});
		
		// Add commit listener for change
		registerBeforeListener(changeAction, loadClassFromParents(getCoreClassLoader(), "com.mendix.basis.action.user.UserCommitListener"));

		// Register delete action using reflection
		String deleteAction = loggerName + "Delete";
		registerAction(deleteAction, (ctxt, mxo) -> {
			// The delete pattern works the other way from the create and change patterns: matching
			// types are skipped, and all others are logged.
			if (deleteIgnorePattern.matcher(mxo.getType().toLowerCase()).matches())
				return null;
		auditWriter.write(logNode, level, ctxt, mxo, "Delete");
		return null;
		});
		
		// Add delete listener using reflection
		Class<?> deleteListenerClass = loadClassFromParents(getCoreClassLoader(), "com.mendix.basis.action.user.UserDeleteListener");
		ActionListener al = (ActionListener) deleteListenerClass.getDeclaredConstructor().newInstance();
		// A plain delete uses the after-event, so it is only logged once the delete has gone
		// through.
		al.addAfterEvent(deleteAction);
		Core.getListenersRegistry().addListener(al);

		// Register auto-commit delete action using reflection
		String autocommitAction = loggerName + "AutoCommitDelete";
		registerAction(autocommitAction, (ctxt, mxo) -> {
			// A session delete is followed by the objects it auto-committed, so each object listed
			// in the session's AutoCommitEntry rows is written out here. This runs as a
			// before-delete event, while the session and its entries can still be retrieved.
			if  ("system.session".equals(mxo.getType().toLowerCase()) ){
			//This is a session delete.. log if this triggers a delete
			 try {
				Object sessId= mxo.getValue(ctxt,"SessionId");
				List<IMendixObject> objs=Core.retrieveXPathQuery(ctxt,"//System.AutoCommitEntry[SessionId='"+sessId+"']");
				for (IMendixObject obj : objs) {
					Long id= (Long) obj.getValue(ctxt,"ObjectId");
					IMendixObject xobj= Core.retrieveId(ctxt, Core.createMendixIdentifier(id));
					// An entry can point at an object that no longer exists, and that entry is
					// skipped.
					if (xobj!=null) {
					auditWriter.write(logNode, level, ctxt, xobj, "AutoCommitDelete");
				}}
			} catch (CoreException e) {
				// BiFunction cannot throw checked exceptions, so CoreException is wrapped.
				throw new RuntimeException(e.getMessage(),e);
			}
			}
			return null;
		});
		
		// Add delete listener for auto-commit
		registerBeforeListener(autocommitAction, loadClassFromParents(getCoreClassLoader(), "com.mendix.basis.action.user.UserDeleteListener"));

		logNode.log(level,"Registered AuditLogger logger on level "+level);
		}

	@SneakyThrows
	private static void registerBeforeListener( String actionName,Class<?> listenerClass)  {
		ActionListener al = (ActionListener) listenerClass.getDeclaredConstructor().newInstance();
		al.addBeforeEvent(actionName);
		Core.getListenersRegistry().addListener(al);
	}

	/**
	 * Register a user action on the core instance using reflection
	 */
	private void registerAction(String actionName, BiFunction<IContext, IMendixObject, Void> bi) throws IllegalAccessException, InvocationTargetException {
		Object coreInstance = getCoreInstance();
		Method registerUserActionMethod = findRegisterUserActionMethod(coreInstance);
		// Wrap the function in a user action object
		UserActionProxy userActionProxy = new UserActionProxy(this, bi);
		registerUserActionMethod.invoke(coreInstance, actionName, userActionProxy);
	}
	
	/**
	 * Try to load a class from parent class loaders if not found in current context
	 */
	private Class<?> loadClassFromParents(ClassLoader classLoader, String className) {
		ClassLoader currentLoader = classLoader;
		while (true) {
			try {
				// Walks up the parent chain until a loader finds the class. Returns null if none
				// does.
				return Class.forName(className, true, currentLoader);
			} catch (ClassNotFoundException e) {
				if (currentLoader.getParent() == null) {
					return null;
				}
				currentLoader = currentLoader.getParent();
			}
		}
	}
	
	/**
	 * Get the ClassLoader of the core instance
	 */
	private ClassLoader getCoreClassLoader() {
		try {
			Object coreInstance = getCoreInstance();
			return coreInstance.getClass().getClassLoader();
		} catch (Exception e) {
			// If the core instance cannot be reached, this class's own loader is used instead.
			return this.getClass().getClassLoader();
		}
	}
	
	/**
	 * Get the core instance from the Core class
	 */
	private static Object getCoreInstance() {
		try {
			// Try to access the core field from Core class
			Field coreField = Core.class.getDeclaredField("core");
			// The core field is private, so access has to be forced before reading the static
			// value.
			coreField.setAccessible(true); // Make it accessible
			return coreField.get(null);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Find the registerUserAction method in the core instance
	 */
	private static Method findRegisterUserActionMethod(Object coreInstance) {
		Class<?> clazz = coreInstance.getClass();
		
		// Look for a registerUserAction method with two parameters
		for (Method method : clazz.getDeclaredMethods()) {
			// Takes the first declared method with this name and two parameters. Returns null if
			// there is none.
			if (method.getName().equals("registerUserAction") && method.getParameterCount() == 2) {
				return method;
			}
		}
		
		return null;
	}


}
