package com.welmerex.psd.seer.dbhelper.manage;

/** 
 * 数据源管理器的接口类
*/
public interface IDataSourceMananger {

	/**
	 * 外部数据源配置文件名称
	 */
	public static final String DS_CONFIG_XML = "external-trident-datasource.xml";
}
