/*
 * Builds a SnakeYAML-based parser whose constructor resolves only types implementing
 * MoboConfigBase, and supplies a YmlMerger for combining the base and partner files.
 */
package com.velledex.common.config;

import app.preferences.Assertions;
import app.preferences.Transformer;
import app.core.support.YmlMergeHandler;

import org.yaml.snakeyaml.constructor.BaseConstructor;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.representer.Representer;

public class MoboConfigParserFactoryImpl implements MoboConfigParserFactory {
	@Override
	public MoboConfigParser create() {
		// Unknown YAML properties are skipped except when Assertions.DEBUG is set, in which case
		// they make the load fail.
		final boolean ignoreUnknowns = !Assertions.DEBUG;
		MoboConfigParser ret = new SnakeYamlConfigParser(
			new Transformer<Void, BaseConstructor>() {
				@Override
				public BaseConstructor func(Void arg) {
					Constructor ctor = new Constructor() {
						@Override
						protected Class<?> getClassForName(String name) throws ClassNotFoundException {
							// Loads the class without initializing it, trying the context class
							// loader first and then this class's loader. A type's static code
							// therefore does not run before the MoboConfigBase check rejects it.
							// Accepted names go through SnakeYAML's normal lookup.
							Class<?> cls;
							try {
								cls = Class.forName(name, false, Thread.currentThread().getContextClassLoader());
							} catch (ClassNotFoundException e) {
								cls = Class.forName(name, false, MoboConfigParserFactoryImpl.class.getClassLoader());
							}
							if (!MoboConfigBase.class.isAssignableFrom(cls)) {
								throw new ClassNotFoundException("Type not allowed in configuration: " + name);
							}
							return super.getClassForName(name);
						}
					};
					ctor.getPropertyUtils().setSkipMissingProperties(ignoreUnknowns);
					return ctor;
				}
			}, new Transformer<Void, Representer>() {
				@Override
				public Representer func(Void arg) {
					Representer repr = new Representer();
					repr.getPropertyUtils().setSkipMissingProperties(ignoreUnknowns);
					return repr;
				}
			}
		);

		return ret;
	}

	@Override
	public YmlMergeHandler getYmlMerger() {
		return new YmlMerger();
	}
}
