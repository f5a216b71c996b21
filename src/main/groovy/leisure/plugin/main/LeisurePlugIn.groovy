/*
 * Gradle plugin that applies the Java and Maven plugins, registers CustomConfig as the
 * customConfig extension, and after evaluation hands the project to LeisureUtils to set options,
 * jar attributes and resource processing, then add copy, pack, XML-include build and role tasks.
 */
package leisure.plugin.main

import leisure.plugin.extensions.CustomConfig
import leisure.plugin.util.LeisureUtils
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.plugins.MavenPlugin

class LeisurePlugIn implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.pluginManager.apply JavaPlugin
        project.pluginManager.apply MavenPlugin
        //定义扩展属性
        project.extensions.create('customConfig', CustomConfig)
        // Deferred until evaluation ends so values the build script assigns in customConfig are
        // already set when LeisureUtils runs.
        project.afterEvaluate {

            //配置选项
            LeisureUtils.configOptions(project)
            //配置jar文件属性
            LeisureUtils.jarAttributes(project)
            //配置资源复制处理
            LeisureUtils.processResources(project)


            //复制jar包任务
            LeisureUtils.copyLibsTask(project)
            //复制资源文件任务
            LeisureUtils.copyResourcesTask(project)
            //build任务
            LeisureUtils.packTask(project)
            //Build任务2：用于xml中引用
            LeisureUtils.buildIncludeXmlTask(project)
            //deploy属性设置

            LeisureUtils.roleTask(project)
        }
        project.beforeEvaluate {
        }
    }
}
