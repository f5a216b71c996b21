/*
 * Holds the settings a build script writes in its customConfig block, with defaults for version,
 * active profile, project type and cloud version.
 */
package leisure.plugin.extensions

/**
 * @Description:自定义配置属性
 */
class CustomConfig {

    String version ="1.0.0.0"
    String profiles_active = "test"
    String mainBootClass

    /**
     * /是普通java项目还是springboot项目?
     */
    String projectType = 'java'

    /**
     * 版本
     */
    String cloudVersion = 'Greenwich.SR1'
}
