/*
 * Registers and configures Gradle packaging tasks that lay out a runnable directory under
 * build/libs: resources beside the jar, runtime dependencies in libs/libs, and a manifest
 * Class-Path pointing at them. packTask chains build, copyResourcesTask, copyLibsTask and pack,
 * looking the copy tasks up by name, so copyResourcesTask and copyLibsTask must be registered
 * first. After pack, deleteJar deletes the javadoc and sources jars, moves the shell scripts and
 * the profile's build file up, and writes the active profile when project.customConfig is set.
 */
package leisure.plugin.util

import org.gradle.api.DefaultTask
import org.gradle.api.JavaVersion
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.java.archives.Manifest
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.bundling.Jar
import org.gradle.language.jvm.tasks.ProcessResources

class LeisureUtils {
    static def reWritePropertiesFile(path, content, Project project) {
        // Overwrites an existing config/application.properties under path and returns null,
        // leaving no file when none exists.
        def file = new File(String.format('%s/config/application.properties', path))
        if (!file.exists()) {
            return null
        }
        // The writer truncates the file, so content replaces everything that was there.
        def printWriter = file.newPrintWriter()
        printWriter.write(content)
        printWriter.flush()
        return printWriter.close()
    }

    static def buildIncludeXmlTask(Project project) {
        DefaultTask buildIncludeXml = project.task('buildIncludeXmlTask', type: Copy)
        buildIncludeXml.from('src/main/java/')
        buildIncludeXml.into("${project.projectDir.absolutePath}/out/production/classes/")
        // Copies every XML file found under src/main/java, such as mapper files, into the IDE's
        // compiled-class output.
        return buildIncludeXml.include('/**/*.xml')

    }

    /**
     * 复制依赖包的 task
     * @return
     */
    static def copyLibsTask(Project project) {
        DefaultTask task = project.task('copyLibsTask', type: Copy)
        Configuration configuration = project.getConfigurations().findByName('runtime')
        task.from(configuration)
        // This is the folder that the manifest Class-Path in jarAttributes refers to as libs/.
        return task.into("${project.buildDir}/libs/libs")
    }

    /**
     * 复制资源文件的 task
     * @return
     */
    static def copyResourcesTask(Project project) {
        DefaultTask task = project.task('copyResourcesTask', type: Copy)
        task.from('src/main/resources')
        task.into("${project.buildDir}/libs")
        // Resources land beside the jar; the mybatis entry is left out.
        return task.exclude('mybatis')
    }

    /**
     * pack task
     * @return
     */
    static def packTask(Project project) {
        DefaultTask pack = project.task('pack')
        DefaultTask del = project.task('del')
        del.doFirst {
            def dir = new File("${project.buildDir}")
            if (dir.exists()) return dir.deleteDir()
        }
        // These lookups yield null unless copyLibsTask and copyResourcesTask were registered
        // first.
        DefaultTask copyResources = project.getTasks().findByName('copyResourcesTask')
        DefaultTask copyLibs = project.getTasks().findByName('copyLibsTask')
        // The resulting order is build, copyResourcesTask, copyLibsTask, pack.
        copyResources.dependsOn("build")
        copyLibs.dependsOn("copyResourcesTask")
        pack.dependsOn('copyLibsTask')
        return pack.doLast {
            deleteJar("${project.buildDir}/libs/", "${project.name}", project)
        }
    }

    /**
     * 生成role方法
     * */
    static def roleTask(Project project) {
        def sourceSet = project.sourceSets.main
        // Generated sources go into the first main Java source folder.
        def outputDir = new File(sourceSet.java.srcDirs.first(), 'system/admin/controller')

        outputDir.mkdirs()

        // The templates ship in the plug-in's own jar, or its classes folder when it is not packed.
        def location = new File(LeisureUtils.protectionDomain.codeSource.location.toURI())
        def templateResources = (location.isDirectory() ? project.fileTree(location) : project.zipTree(location)).matching { include 'templates/*.java.template' }
        templateResources.files.each { file ->
            def templateResourceName = file.name

            def templateContent = project.resources.text.fromFile(file).asString()

            // For example, UserRole.java.template becomes UserRole.java; an existing file with
            // that name is overwritten.
            def baseName = templateResourceName.replaceAll(/\.java\.template$/, '')
            def targetFile = new File(outputDir, baseName + '.java')

            targetFile.text = templateContent

        }
    }

    /**
     * 删除 javadoc/sources jar，移动 shell 脚本，并按 profile 写入配置
     * @param path
     * @param prefix
     * @param project
     * @return
     */
    static def deleteJar(String path, String prefix, Project project) {
        File file = new File(path)
        if (file.exists() && file.isDirectory()) {
            File[] lst = file.listFiles()
            for (File tmp : lst) {
                // Only the part after the project name is matched: for a project named app,
                // app-javadoc.jar and app-sources.jar are deleted, while app.jar is not.
                if (tmp.isFile() && tmp.getName().startsWith(prefix) && (tmp.getName().substring(prefix.length()).contains("java") || tmp.getName().substring(prefix.length()).contains("sour"))) {
                    tmp.delete()
                }
            }
        }
        // renameTo returns false without throwing when a script is absent, so missing scripts are
        // skipped.
        def sourceFile_start = new File(String.format("%s/shell/start.sh", path))
        sourceFile_start.renameTo(new File(String.format("%s/start.sh", path)))

        def sourceFile_stop = new File(String.format("%s/shell/stop.sh", path))
        sourceFile_stop.renameTo(new File(String.format("%s/stop.sh", path)))
        def customConfig = project.customConfig
        if (customConfig) {
            def profiles_active = customConfig.profiles_active
            // With profiles_active set to prod, shell/build-prod.gradle becomes build.gradle in
            // path.
            def sourceFile_build = new File(String.format("%s/shell/build-${profiles_active}.gradle", path))
            sourceFile_build.renameTo(new File(String.format("%s/build.gradle", path)))

            reWritePropertiesFile(path, "spring.profiles.active=${profiles_active}", project)

            // Removes the shell folder only once a profile is configured; otherwise it is left in
            // place.
            return new File(path + "/shell").deleteDir()
        }
        return null
    }

    /**
     * 配置jar包的其他属性
     * @param project
     * @return
     */
    static def jarAttributes(Project project) {
        def conf = project.getConfigurations().findByName('runtime')
        Jar jar = project.getTasks().getByName('jar')
        jar.from('src/main/java') {
            include('/**/*.xml')
        }
        def customConfig = project.customConfig
        if (customConfig) {
            Manifest manifest = jar.manifest
            Map attr = manifest.attributes
            String mainClass = customConfig.mainBootClass
            // Without a non-empty mainBootClass, no Main-Class or Class-Path attribute is written.
            if (!(mainClass != null && mainClass.length() > 0)) return null
            attr.put("Main-Class", mainClass)
            // Each runtime file is listed by name, for example foo.jar becomes libs/foo.jar,
            // separated by spaces.
            attr.put("Class-Path", conf.collect { "libs/$it.name" }.join(' '))

        }

    }

    /**
     * 排除不需要的文件
     * @param project
     * @return
     */
    static def processResources(Project project) {
        ProcessResources processResources = project.getTasks().getByName('processResources')
        // The config and shell resources are kept out of processResources output.
        processResources.exclude('config')
        processResources.exclude('shell')
    }

    /**
     * 配置 文件编码 & java version
     * @param project
     * @return
     */
    static def configOptions(Project project) {
        // Only tasks that already exist when this runs are matched, by lowercase name.
        project.getTasks().each {
            if (it.name.toLowerCase().contentEquals("compilejava") || it.name.toLowerCase().contentEquals("compiletestjava") || it.name.toLowerCase().contentEquals("javadoc")) {
                it.options.encoding = "UTF-8"
            }
            if (it.name.toLowerCase().contentEquals("compilejava") || it.name.toLowerCase().contentEquals("compiletestjava")) {
                // Both compile tasks get Java 8 source and target levels; javadoc only gets the
                // encoding.
                it.sourceCompatibility = JavaVersion.VERSION_1_8
                it.targetCompatibility = JavaVersion.VERSION_1_8
            }
        }
    }
}
