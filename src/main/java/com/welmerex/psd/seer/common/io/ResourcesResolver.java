/*
 * Contract for turning a path pattern into the set of matching resource URLs.
 */
package com.welmerex.psd.seer.common.io;

import java.net.URL;
import java.util.Set;

/**
 * 按路径规则查找资源
 */
public interface ResourcesResolver {

	Set<URL> getResources(String pattern);
}
