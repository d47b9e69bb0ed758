/*
 * Loads a class by its full name and creates an instance through its no-argument constructor,
 * logging each lookup or creation failure and then rethrowing it.
 */
package kd.fi.aef.logic.common;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 功能描述 按类全名加载类并创建实例。
 **/
public class BeanUtils {

    /**
     * Package-private and empty; both methods are static, so no instance is needed.
     */
    BeanUtils(){

    }

    private static final Log LOGGER = LogFactory.getLog(BeanUtils.class);



    /**
     * 获得class 对象
     *
     * @param type 类的全名
     * @return 类对象，类名为空时返回null
     * @throws ClassNotFoundException 类不存在
     */
    public static Class<?> getBeanClass(String type) throws ClassNotFoundException {
        // Emptiness is checked before trimming, so a whitespace-only name gets past this check and
        // is then looked up as "", which throws ClassNotFoundException.
        if(type != null && !type.isEmpty()){
            try {
                return Class.forName(type.trim());
            } catch (ClassNotFoundException e) {
                LOGGER.error("{}. not find.", type.trim());
                throw e;
            }
        }
        return null;
    }

    /**
     *
     * 通过实例化 Bean
     * @param clz bean 的全名
     * @return 新建的实例，类名为空时返回null
     */

    public static <T> T getNewBean(String clz) throws Exception {
        try {
            Class<?> tp = getBeanClass(clz.trim());
            if(tp == null){
                return null;
            }
            // Needs an accessible no-argument constructor; otherwise the reflective exception is
            // logged and rethrown by the catch below.
            Object ins = tp.newInstance();
            // Unchecked cast: a wrong T is not caught here and shows up as ClassCastException
            // where the caller assigns the result.
            return (T)ins;
        } catch (Exception e) {
            LOGGER.error("Failed to initialize type {}. {}",clz,e);
            throw e;
        }
    }
}
