/*
 * Stand-in for the vendor class com.sseinfonet.ce.PipeFactory (the vendor's market-data bus, not
 * available here). createPipe builds the IPipe class named by its fully qualified name, e.g.
 * com.sseinfonet.ce.FilePipe; every failure is reported as one of the two checked exceptions the
 * caller (PipeConversation) catches.
 */
package com.sseinfonet.ce;

public class PipeFactory {

	public static IPipe createPipe(String className) throws InstantiationException, IllegalAccessException {
		Object pipe;
		try {
			pipe = Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (IllegalAccessException e) {
			throw e;
		} catch (ReflectiveOperationException e) {
			InstantiationException ie = new InstantiationException("cannot create pipe " + className);
			ie.initCause(e);
			throw ie;
		}
		if (!(pipe instanceof IPipe)) {
			throw new InstantiationException(className + " is not an IPipe");
		}
		return (IPipe) pipe;
	}
}
