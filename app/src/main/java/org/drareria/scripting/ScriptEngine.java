package org.drareria.scripting;

/**
 * Evaluates a script or template with the variables put before.
 */
public interface ScriptEngine {

    public void put(String key, Object value);

    public Object eval(String src) throws ScriptException;
}
