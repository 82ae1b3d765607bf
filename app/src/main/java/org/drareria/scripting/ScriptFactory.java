/*
 * Creates a new script engine on each call, chosen by name. Each engine keeps its own variables,
 * which put sets before eval runs source against them. Velocity engines share one lazily built
 * VelocityEngine. Evaluation errors in either language come back as ScriptException with the cause
 * kept.
 */
package org.drareria.scripting;

import java.io.StringWriter;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import bsh.EvalError;
import bsh.Interpreter;

/**
 * Script engines by name: "velocity" renders a template to a String, "beanshell" runs BeanShell
 * code and returns its value.
 */
public class ScriptFactory {

    public static final String VELOCITY = "velocity";
    public static final String BEANSHELL = "beanshell";

    private static VelocityEngine m_velocity;

    private ScriptFactory() {
    }

    public static ScriptEngine getScriptEngine(String name) throws ScriptException {
        if (VELOCITY.equals(name)) {
            return new ScriptEngineVelocity();
        } else if (BEANSHELL.equals(name)) {
            return new ScriptEngineBeanshell();
        }
        // Names match exactly and case-sensitively, so an unknown or null name fails here instead
        // of returning null.
        throw new ScriptException("Script engine not found: " + name, null);
    }

    /**
     * Synchronized so that concurrent first calls build and initialize the shared engine once;
     * init must come before any evaluate.
     */
    private static synchronized VelocityEngine getVelocity() {
        if (m_velocity == null) {
            m_velocity = new VelocityEngine();
            // log through log4j rather than into velocity.log in the working folder
            m_velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
            m_velocity.setProperty("runtime.log.logsystem.log4j.logger", "org.apache.velocity");
            m_velocity.init();
        }
        return m_velocity;
    }

    private static class ScriptEngineVelocity implements ScriptEngine {

        private final VelocityContext m_context = new VelocityContext();

        @Override
        public void put(String key, Object value) {
            m_context.put(key, value);
        }

        @Override
        public Object eval(String src) throws ScriptException {
            StringWriter out = new StringWriter();
            try {
                getVelocity().evaluate(m_context, out, "template", src);
            } catch (RuntimeException ex) {
                // Velocity reports template errors as runtime exceptions, so wrapping them gives
                // callers one checked type.
                throw new ScriptException(ex.getMessage(), ex);
            }
            return out.toString();
        }
    }

    private static class ScriptEngineBeanshell implements ScriptEngine {

        private final Interpreter m_interpreter = new Interpreter();

        @Override
        public void put(String key, Object value) {
            try {
                m_interpreter.set(key, value);
            } catch (EvalError ex) {
                // put declares no checked exception, so a BeanShell failure to set a variable
                // comes out as IllegalArgumentException.
                throw new IllegalArgumentException(ex);
            }
        }

        @Override
        public Object eval(String src) throws ScriptException {
            try {
                // Returns the value of the last evaluated statement, which may be null.
                return m_interpreter.eval(src);
            } catch (EvalError ex) {
                throw new ScriptException(ex.getMessage(), ex);
            }
        }
    }
}
