package com.welmerex.psd.seer.dbhelper.kafkahelper.consumer.config;

import com.welmerex.psd.seer.common.io.ClasspathResourcesResolver;
import com.welmerex.psd.seer.common.io.ResourcesResolver;
import com.welmerex.psd.seer.common.utils.ClassLoaderUtils;
import com.welmerex.psd.seer.common.utils.ObjectExtend;
import com.welmerex.psd.seer.common.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads Kafka consumer datasource XML files matching a classpath pattern, follows their includes,
 * and merges each entry with defaults and per-file constants (DEFAULT_PROP < constants < entry).
 */
public class Config {
	
	private static final Logger logger = LoggerFactory.getLogger(Config.class);
	// 已经加载过的数据源配置文件，保证不重复加载
	private static final Set<String> LOADED_CONFIG_PATH = new LinkedHashSet<String>();
	// 默认数据源配置文件
	private static final String DATASOURCE_DEFAULT_PROP = "META-INF/kafka-consumer-default.properties";

	// 默认数据源配置
	public static final Properties DEFAULT_PROP;
	// DBH配置
	private List<Properties> datasourceList = null;

	private ResourcesResolver resolver = null;
	// 数据源节点名称，以及该类数据源的默认配置和已加载文件记录
	private final String element;
	private final Properties defaults;
	private final Set<String> loaded;

	static {
		// Must exist before loadDefaultConfig fills it; a missing resource throws here, so the
		// Config class fails to initialize.
		DEFAULT_PROP = new Properties();
		loadDefaultConfig(DEFAULT_PROP, DATASOURCE_DEFAULT_PROP);
	}

	protected static void loadDefaultConfig(Properties prop, String path) {
		logger.info("Loaded datasource default configuration from: " + path);
		InputStream is = ClassLoaderUtils.getResourceAsStream(path, Config.class);
		if (is == null) {
			logger.error("Can't get " + path + " inputstream.");
			throw new RuntimeException("Can't get " + path + " inputstream.");
		}

		try {
			// An IOException is only printed, so loading continues with whatever defaults were
			// read.
			prop.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
				is = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Default datasource configure: [" + prop + "]");
		}
	}

	/**
	 * Parsing is eager: every matching file and every included file is read before the constructor
	 * returns, and an unreadable file throws.
	 */
	public Config(String patternPath) {
		this(patternPath, "kafkaconsumer", DEFAULT_PROP, LOADED_CONFIG_PATH);
	}

	/**
	 * For the other kinds of data source: entries are the elements named element, includes use
	 * an attribute of that name, and loaded is that kind's own record of files read.
	 */
	protected Config(String patternPath, String element, Properties defaults, Set<String> loaded) {
		this.element = element;
		this.defaults = defaults;
		this.loaded = loaded;
		datasourceList = new LinkedList<Properties>();
		resolver = new ClasspathResourcesResolver();

		parsePatternPath(patternPath);
	}

	/**
	 * 解析某一种规则的文件路径
	 * 
	 * @param patternPath
	 */
	private void parsePatternPath(String patternPath) {
		Set<URL> resources = resolver.getResources(patternPath);

		if (logger.isDebugEnabled()) {
			logger.debug("Find resources by [" + patternPath + "]: " + resources);
		}

		if (resources == null || resources.size() == 0) {
			return;
		}

		for (URL resource : resources) {
			parseXml(resource);
		}
	}

	/**
	 * 
	 * <p>
	 * Discription:[解析xml数据源配置文件]
	 * </p>
	 * 
	 * @param resource
	 */
	private void parseXml(URL resource) {
		Document doc = loadXml(resource);
		// Null only when the file was already loaded; load failures throw inside loadXml instead.
		if (doc == null) {
			return;
		}

		Element root = doc.getRootElement();
		Properties cons = parseConstants(root);
		List<Properties> dsList = parseDataSources(root);
		// Constants apply only to this file's entries, not to included files. This file's entries
		// are registered before its includes, so they win over included entries with the same
		// name.
		mergeConfigParams(cons, dsList);
		parseInclude(root);
	}

	/**
	 * 
	 * <p>
	 * Discription:[读取XML]
	 * </p>
	 * 
	 * @param xmlUrl
	 *            xml路径
	 * @return xml对象
	 */
	private Document loadXml(URL xmlUrl) {
		Document doc = null;
		InputStream is = null;
		try {
			logger.info("Loaded " + element + " datasource configuration from: " + xmlUrl);
			// 通过URL的路径来确定文件是否已被加载过
			if (loaded.contains(xmlUrl.getPath())) {
				logger.warn(element + " datasource config file [" + xmlUrl + "] has been loaded.");
				// The set is static and shared by every Config instance of one kind. A file read by any
				// earlier instance is skipped and adds nothing, and an include cycle stops here
				// instead of recursing forever.
				return null;
			} else {
				loaded.add(xmlUrl.getPath());
			}

			is = xmlUrl.openStream();
			doc = XMLUtils.getDocumentFromStream(is);
		} catch (IOException e) {
			logger.error("Can't load datasource config file from: " + xmlUrl + "!", e);
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				is = null;
			}
		}

		if (doc == null) {
			logger.error("Datasource config file [" + xmlUrl + "] is invalid!");
			// Reached on an IOException or when the stream yields no document.
			throw new RuntimeException("DataSource config file [" + xmlUrl + "] is invalid!");
		}

		return doc;
	}

	/**
	 * 
	 * <p>
	 * Discription:[解析xml的常量]
	 * </p>
	 * 
	 * @param root
	 *            根节点
	 * @return 一个包含了所有常量的Properties对象
	 */
	private Properties parseConstants(Element root) {
		Element constants = (Element) root.selectSingleNode("constants");
		Properties prop = new Properties();

		if (constants == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Constant configure: []");
			}

			return prop;
		}

		List<Element> constantList = constants.selectNodes("constant");

		if (constantList == null || constantList.size() == 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("Constant configure: []");
			}

			return prop;
		}

		Attribute nameA = null;
		Attribute valueA = null;
		String name = null;
		String value = null;

		for (Element constant : constantList) {
			// start 读取属性名 name
			nameA = constant.attribute("name");
			if (null == nameA) {
				throw new RuntimeException("Couldn't find [name] attribute in [constant] element!");
			}
			// Constant names are lowercased, but entry element names in parseDataSource keep their case.
			// A constant "Host" becomes "host" and only overrides an entry key spelled "host".
			name = nameA.getStringValue().trim();
			// end 读取属性名 name

			// start 读取属性值 value
			valueA = constant.attribute("value");
			if (null == valueA) {
				throw new RuntimeException("Couldn't find [value] attribute in [constant] element!");
			}
			value = valueA.getStringValue().trim();
			// end 读取属性值 value

			prop.setProperty(name.toLowerCase(), value);
		}

		nameA = null;
		valueA = null;
		name = null;
		value = null;

		if (logger.isDebugEnabled()) {
			logger.debug("Constant configure: [" + prop + "]");
		}

		return prop;
	}

	/**
	 * 
	 * <p>
	 * Discription:[解析xml的DBH]
	 * </p>
	 * 
	 * @param root
	 * @return
	 */
	private List<Properties> parseDataSources(Element root) {
		List<Element> datasources = root.selectNodes(element);

		if (datasources == null || datasources.size() == 0) {
			// Returns null rather than an empty list; mergeConfigParams accepts both.
			return null;
		}

		List<Properties> propList = new ArrayList<Properties>();

		for (Element dsE : datasources) {
			propList.add(parseDataSource(dsE));
		}
		return propList;
	}

	/**
	 * 
	 * <p>
	 * Discription:[解析单个DBH，最原始的解析，未与全局配置合并]
	 * </p>
	 * 
	 * @param datasource
	 *            DBH的Element对象
	 * @return 未与全局配置合并的Properties对象
	 */
	private Properties parseDataSource(Element datasource) {
		Properties prop = new Properties();

		// Only direct child elements count. getStringValue joins the text of nested children, and
		// an empty kafkaconsumer element is rejected.
		List<Element> elements = datasource.selectNodes("./*");
		if (elements == null || elements.size() == 0) {
			throw new RuntimeException("Couldn't find any element in datasource element.");
		}

		String name = null;
		String value = null;

		for (Element ele : elements) {
			// name标签
			name = ele.getName();
			// value标签
			value = ele.getStringValue().trim();

			prop.setProperty(name, value);
		}

		name = null;
		value = null;

		// 在datasource节点中读取属性名 name，该name优先于constant中的name配置
		Attribute dsname = datasource.attribute("name");
		if (dsname != null) {
			// The name attribute replaces a <name> child element's value.
			prop.setProperty("name", StringUtils.trimToEmpty(dsname.getStringValue()));
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Datasource configure before merge: [" + prop + "]");
		}

		return prop;
	}

	/**
	 * 将XML文件读取出来的参数的合并，参数优先级（DEFAULT_PROP < cons < ds）
	 * 
	 * @param cons
	 * @param dsList
	 */
	private void mergeConfigParams(Properties cons, List<Properties> dsList) {
		if (dsList == null || dsList.size() == 0) {
			return;
		}

		String exist_dsname = null;
		String name = null;

		for (Properties ds : dsList) {
			// 参数优先级（DEFAULT_PROP < cons < ds）. Merged before the repeat check, since host and
			// port may come from the constants.
			ds = ObjectExtend.extend(Properties.class, defaults, cons, ds);
			// 检测数据源是否已经存在
			exist_dsname = isDataSourceRepeated(ds);
			name = ds.getProperty("name");

			// 数据源ds不在列表中
			if (exist_dsname == null) {
				// name重名检测，单数据源重名异常
				if (isDataSourceNameExist(name)) {
					logger.error("Datasource named [" + name + "] is exist!");
					throw new RuntimeException("DataSource named [" + name + "] is exist!");
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Datasource configure after merge: " + ds);
				}

				datasourceList.add(ds);
			} else {// 数据源ds已经存在于列表中
				logger.info("DataSource [" + exist_dsname + "] is duplicate to DataSource [" + name
						+ "]! We make the softlink [" + name + " --> " + exist_dsname + "] to alternative it!");
			}

		}
	}

	/**
	 * 通过name间安全加载数据源是，当前数据源名称是否已经存在
	 * 
	 * @param name
	 * @return
	 */
	private boolean isDataSourceNameExist(String name) {
		for (Properties ds : datasourceList) {
			// 通过dsname来判断是否存在
			if (ds.getProperty("name").equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 校验kafka集群是否重复，通过name + host:port来判断是否重复
	 * @param source 校验对象
	 * @return 重复的数据源名称，不重复时为null
	 */
	private String isDataSourceRepeated(Properties source) {
		String name = source.getProperty("name");
		String host = source.getProperty("host");
		String port = source.getProperty("port");
		
		String ds_name = null;
		String ds_host = null;
		String ds_port = null;
		for (Properties ds : datasourceList) {
			// 通过name + host:port来判断是否重复
			ds_name = ds.getProperty("name");
			ds_host = ds.getProperty("host");
			ds_port = ds.getProperty("port");
			// Example: "Kafka1"/"H"/"9092" repeats "kafka1"/"h"/"9092".
			if (name.equalsIgnoreCase(ds_name) && StringUtils.equalsIgnoreCase(host, ds_host) && StringUtils.equalsIgnoreCase(port, ds_port)) {
				return ds.getProperty("name");
			}
		}

		return null;
	}

	private void parseInclude(Element root) {
		List<Element> includes = root.selectNodes("include");

		if (includes == null || includes.size() == 0) {
			return;
		}

		Attribute dsA;
		String dspath;
		for (Element include : includes) {
			// 读取属性值：资源路径
			dsA = include.attribute(element);
			// 不存在名为kafkaconsumer的属性值
			if (dsA == null) {
				continue;
			}

			dspath = dsA.getStringValue();
			// 属性值kafkaconsumer，没有指定资源路径
			if (dspath == null || "".equals(dspath.trim())) {
				continue;
			}

			// 同时配置多个逗号分隔的路径
			for (String path : dspath.split(",")) {
				// Each piece is trimmed, so "a.xml, b.xml" reads both files.
				if (path == null || "".equals(path.trim())) {
					continue;
				}

				// 递归解析xml
				// 注意！！！ 当使用文件名模式时，务必要区分文件名！否则可能出现意想不到的问题！
				parsePatternPath(path.trim());

			}
		}
	}

	/**
	 * 
	 * <p>
	 * Discription:[获取DB信息列表]
	 * </p>
	 * 
	 * @return
	 */
	public List<Properties> getDatasources() {
		// Returns the live internal list.
		return datasourceList;
	}

}
