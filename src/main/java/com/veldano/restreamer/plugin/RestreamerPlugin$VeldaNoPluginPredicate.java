package com.veldano.restreamer.plugin;

import com.veldano.plugin.VeldaNoPlugin;

import java.util.function.Predicate;
import java.util.jar.JarEntry;

/**
 * Predicate for discovering plugin classes in the jar of this artifact.
 */
public class RestreamerPlugin$VeldaNoPluginPredicate implements Predicate<JarEntry> {

	@Override
	public boolean test(JarEntry entry) {
		// Only non-directory .class entries whose names contain no "$" qualify, so nested classes
		// are never chosen.
		if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
			// get name
			String name = entry.getName();
			// filter out nested classes
			if (!name.contains("$")) {
				// convert file path to Java class name
				String className = name.substring(0, name.indexOf(".class")).replaceAll("/", ".");
    			// Class.forName loads and initializes each candidate; one that cannot be found
    			// counts as not a plugin.
    			try {
    				// get loaded class
    				Class<?> clazz = Class.forName(className);
    				// its a plugin?
    				if (VeldaNoPlugin.class.isAssignableFrom(clazz)) {
        				RestreamerPlugin.log.debug("Red5 Pro Plugin class: {}", className);
        				return true;
    				}
				} catch (ClassNotFoundException e) {
					// class not loadable, so not a plugin
				}
			}
		}
		return false;
	}

}
