/*
 * Finds every resource matching a path pattern across all jars and directories on the classpath by
 * prefixing the pattern with classpath*: for Spring's PathMatchingResourcePatternResolver, then
 * returns the URLs of those resources that exist.
 */
package com.welmerex.psd.seer.common.io;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 在整个classpath（所有jar和目录）中查找与规则匹配的资源，例如 external-trident-datasource.xml、conf/*.xml
 */
public class ClasspathResourcesResolver implements ResourcesResolver {

	private final PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

	@Override
	public Set<URL> getResources(String pattern) {
		// A LinkedHashSet keeps the order the resolver found them in and drops a URL found twice.
		Set<URL> urls = new LinkedHashSet<URL>();
		try {
			for (Resource resource : resolver.getResources("classpath*:" + pattern)) {
				if (resource.exists()) {
					urls.add(resource.getURL());
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Can't resolve resources by [" + pattern + "]", e);
		}
		return urls;
	}
}
