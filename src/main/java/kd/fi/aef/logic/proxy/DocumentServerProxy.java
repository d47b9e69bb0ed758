/*
 * Maps string keys to handler class names in a static map that is filled when the class loads,
 * then turns a key into an IDocumentServerHandler on request.
 */
package kd.fi.aef.logic.proxy;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.aef.logic.common.BeanUtils;
import kd.fi.aef.logic.output.IDocumentServerHandler;

public class DocumentServerProxy {

	private static Map<String, String> serverMap = new HashMap<>();

	static {
        registerThirdPlugin("1", "kd.fi.aef.logic.output.impl.DOWJONESDocumentServerHndler");
		registerThirdPlugin("3", "kd.fi.aef.logic.output.impl.FPYDocumentServerHandler");
		registerThirdPlugin("5", "kd.fi.aef.logic.output.impl.FPYDocumentServerHandler");
		registerThirdPlugin("6", "kd.fi.aef.logic.output.impl.FPYDocumentServerHandler");


		registerThirdPlugin("2", "kd.fi.aef.logic.output.impl.FTPDocumentServerHandler");
	}
    /**
     * Calling this again with an existing key replaces its class name, since the map keeps one
     * entry per key.
     */
    public static void registerThirdPlugin(String key, String clsName) {

		serverMap.put(key, clsName);

	}

	/**
	 * Returns null when the key has no entry, when its class name is blank, or when the object
	 * built by BeanUtils.getNewBean is not an IDocumentServerHandler, so callers must check for
	 * null.
	 */
	public static IDocumentServerHandler getDocumentServer(String key) throws Exception {

		if (StringUtils.isNotBlank(serverMap.get(key))) {

			Object bean = BeanUtils.getNewBean(serverMap.get(key));

			if (bean instanceof IDocumentServerHandler) {
				return (IDocumentServerHandler) bean;
			}

		}



		return null;

	}

}
