package com.dalralin.util.xmlrpc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeConverterFactory;
import org.apache.xmlrpc.common.TypeConverterFactoryImpl;

/**
 * Hands out proxies of interfaces whose calls go to the XML-RPC handler named after the interface. A
 * failure is thrown as the remote exception when the method declares it, else as the exception of this
 * handler's failure kind (RpcExceptions codes), e.g. OMException for the object-model clients.
 */
public class RpcHandler {
	private final RpcClient client;
	private final int failureKind;
	private final TypeConverterFactory typeConverterFactory = new TypeConverterFactoryImpl();

	public RpcHandler(RpcClient client) {
		this(client, RpcExceptions.SERVER_EXCEPTION);
	}

	public RpcHandler(RpcClient client, int failureKind) {
		this.client = client;
		this.failureKind = failureKind;
	}

	public Object getClient(final Class type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// Object methods are answered by the invocation handler itself; no remote call is
				// made.
				if (method.getDeclaringClass() == Object.class) {
					return method.invoke(this, args);
				}
				Object result;
				try {
					// The remote name is "<interface name>.<method>", which is how handlers are
					// registered. A call with no arguments sends an empty array.
					result = client.execute(type.getName() + "." + method.getName(), args == null ? new Object[0]
							: args);
				} catch (XmlRpcException e) {
					throw toThrown(method, e);
				}
				if (method.getReturnType() == void.class) {
					return null;
				}
				// The XML-RPC value is converted to the method's declared return type.
				return typeConverterFactory.getTypeConverter(method.getReturnType()).convert(result);
			}

			@Override
			public String toString() {
				return type.getName() + " at " + client.getDescription();
			}
		});
	}

	/** The exception a failed call throws to its caller. */
	Throwable toThrown(Method method, XmlRpcException e) {
		Throwable remote = e;
		// Follows the chain of linked exceptions down to the innermost one the fault carries.
		while (remote instanceof XmlRpcException && ((XmlRpcException) remote).linkedException != null) {
			remote = ((XmlRpcException) remote).linkedException;
		}
		// Unchecked exceptions, and exceptions the method declares, are rethrown as they came.
		if (remote instanceof RuntimeException || remote instanceof Error || isDeclared(method, remote.getClass())) {
			return remote;
		}
		String message = method.getName() + " at " + client.getDescription() + ": " + e.getMessage();
		// The class for the fault code is used only if the method declares it; otherwise the class
		// of this handler's failure kind is used.
		Class type = e.code != 0 && isDeclared(method, RpcExceptions.getExceptionClass(e.code))
				? RpcExceptions.getExceptionClass(e.code) : RpcExceptions.getExceptionClass(failureKind);
		Throwable thrown = isDeclared(method, type) ? RpcExceptions.newInstance(type, message, e) : null;
		// If the class is undeclared or cannot be built, the call fails with an
		// UndeclaredThrowableException, which the proxy passes on unchanged.
		return thrown != null ? thrown : new UndeclaredThrowableException(e, message);
	}

	private static boolean isDeclared(Method method, Class type) {
		for (Class declared : method.getExceptionTypes()) {
			if (declared.isAssignableFrom(type)) {
				return true;
			}
		}
		return false;
	}
}
