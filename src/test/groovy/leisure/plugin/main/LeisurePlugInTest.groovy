/*
 * Applies the plug-in by its id from target/classes in Debian's gradle, run through a process on
 * small projects written into a temporary folder, and checks what each job leaves behind.
 */
package leisure.plugin.main

import leisure.plugin.util.LeisureUtils
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

import static org.junit.Assert.*

class LeisurePlugInTest {
    // Shared by all tests: root is the temporary folder removed in cleanUp, and app and plain are
    // the two projects built once in runGradle.
    static File root, app, plain
    // Full console logs of each build, searched by the tests for the lines that the show task
    // prints.
    static String appOutput, plainOutput
    // Main attributes of plain's jar, read once in runGradle so the tests need not reopen the
    // file.
    static java.util.jar.Attributes plainManifest

    // Appended to every generated build script, so tests can match exact comma-joined lines such
    // as "levels=1.8,1.8,1.8,1.8" with a plain contains check.
    static final String SHOW = '''
task show { doLast {
    println "plugins=${plugins.hasPlugin('java')},${plugins.hasPlugin('maven')}"
    println "config=${customConfig.version},${customConfig.profiles_active},${customConfig.projectType},${customConfig.cloudVersion}"
    println "encoding=${compileJava.options.encoding},${compileTestJava.options.encoding},${javadoc.options.encoding}"
    println "levels=${compileJava.sourceCompatibility},${compileJava.targetCompatibility},${compileTestJava.sourceCompatibility},${compileTestJava.targetCompatibility}"
} }
'''

    // Parent folders are created first, so nested paths like src/main/java/app/Main.java take one
    // call; an existing file is overwritten.
    static File write(File dir, String path, String text) {
        def file = new File(dir, path)
        file.parentFile.mkdirs()
        file.text = text
        return file
    }

    // The compiled plug-in folder goes on the buildscript classpath, so the id resolves without
    // publishing; backslashes become slashes so a Windows path stays valid inside the quoted
    // literal. Naming the root project after the folder is what yields jar names such as
    // java-app.jar.
    static String project(File dir, String body) {
        def classes = new File('target/classes').absolutePath.replace('\\', '/')
        write(dir, 'settings.gradle', "rootProject.name = '${dir.name}'\n")
        write(dir, 'build.gradle', "buildscript { dependencies { classpath files('${classes}') } }\napply plugin: 'leisure'\n${body}${SHOW}")
    }

    // Gradle comes from the PATH, offline and without a daemon, so each build starts fresh; stderr
    // is merged so one stream holds the whole log. The log is read to the end before waitFor, and
    // on a nonzero exit it becomes the assertion message.
    static String gradle(File dir, String... tasks) {
        def process = new ProcessBuilder(['gradle', '--offline', '--no-daemon', '--stacktrace'] + tasks.toList())
                .directory(dir).redirectErrorStream(true).start()
        def output = process.inputStream.text
        assertEquals(output, 0, process.waitFor())
        return output
    }

    // Both projects are built once before any test, so most tests only inspect the files left
    // behind.
    @BeforeClass
    static void runGradle() {
        root = File.createTempDir()
        app = new File(root, 'java-app')
        // Sets a main class and the prod profile, adds a runtime file dependency, and registers a
        // sources jar that the pack test expects to be deleted.
        project(app, '''
customConfig { mainBootClass = 'app.Main'; profiles_active = 'prod' }
dependencies { runtime files('dep.jar') }
task sourcesJar(type: Jar) { classifier = 'sources'; from sourceSets.main.allSource }
artifacts { archives sourcesJar }
''')
        // dep.jar has to exist before the build, because the Class-Path and copied libs checks
        // look for it.
        new JarOutputStream(new FileOutputStream(new File(app, 'dep.jar'))).withCloseable {
            it.putNextEntry(new ZipEntry('dep.txt'))
            it.write('dep'.bytes)
        }
        write(app, 'src/main/java/app/Main.java', 'package app; public class Main { public static void main(String[] a) { } }')
        write(app, 'src/main/java/app/Mapper.xml', '<mapper/>')
        // Placeholder that the role task is expected to overwrite with the template text.
        write(app, 'src/main/java/system/admin/controller/RoleController.java', '// old')
        // Holds dev here; the pack test expects the copy under build/libs/config to read prod.
        write(app, 'src/main/resources/config/application.properties', 'spring.profiles.active=dev')
        write(app, 'src/main/resources/shell/start.sh', 'start')
        write(app, 'src/main/resources/shell/stop.sh', 'stop')
        write(app, 'src/main/resources/shell/build-prod.gradle', '// prod build')
        write(app, 'src/main/resources/mybatis/mybatis-config.xml', '<configuration/>')
        write(app, 'src/main/resources/banner.txt', 'banner')
        // All three tasks run in one invocation, so a single log holds the show output.
        appOutput = gradle(app, 'pack', 'buildIncludeXmlTask', 'show')

        plain = new File(root, 'plain')
        // No customConfig block, so its show line holds the defaults and its manifest has no
        // Main-Class.
        project(plain, '')
        write(plain, 'src/main/java/plain/Plain.java', 'package plain; class Plain { }')
        plainOutput = gradle(plain, 'jar', 'show')
        // withCloseable returns the closure's result, so the jar is closed before the attributes
        // are kept.
        plainManifest = new JarFile(new File(plain, 'build/libs/plain.jar')).withCloseable { it.manifest.mainAttributes }
    }

    @AfterClass
    static void cleanUp() {
        // Removes the whole temporary tree recursively, including every build output.
        root.deleteDir()
    }

    @Test
    void applyAddsJavaAndMavenPluginsAndCustomConfigDefaults() {
        assertTrue(plainOutput.contains('plugins=true,true'))
        assertTrue(plainOutput.contains('config=1.0.0.0,test,java,Greenwich.SR1'))
        // Same defaults as plain except the profile, showing the block overrides only what it
        // sets.
        assertTrue(appOutput.contains('config=1.0.0.0,prod,java,Greenwich.SR1'))
    }

    @Test
    void configOptionsSetsEncodingAndJava8Levels() {
        assertTrue(appOutput.contains('encoding=UTF-8,UTF-8,UTF-8'))
        assertTrue(appOutput.contains('levels=1.8,1.8,1.8,1.8'))
    }

    @Test
    void jarAttributesWriteMainClassAndClassPathAndPackXmlFromJavaSources() {
        new JarFile(new File(app, 'build/libs/java-app.jar')).withCloseable {
            assertEquals('app.Main', it.manifest.mainAttributes.getValue('Main-Class'))
            // Points at libs/, the folder where the copied runtime jars are checked below.
            assertEquals('libs/dep.jar', it.manifest.mainAttributes.getValue('Class-Path'))
            assertNotNull(it.getEntry('app/Mapper.xml'))
        }
    }

    @Test
    void jarAttributesWriteNothingWithoutMainBootClass() {
        assertNull(plainManifest.getValue('Main-Class'))
        assertNull(plainManifest.getValue('Class-Path'))
    }

    @Test
    void processResourcesLeavesOutConfigAndShell() {
        def resources = new File(app, 'build/resources/main')
        // Sorted because File.list gives no fixed order.
        assertEquals(['banner.txt', 'mybatis'], resources.list().toList().sort())
    }

    @Test
    void copyLibsTaskCopiesRuntimeJarsIntoLibs() {
        assertEquals(['dep.jar'], new File(app, 'build/libs/libs').list().toList())
    }

    @Test
    void copyResourcesTaskCopiesResourcesBesideTheJarWithoutMybatis() {
        assertEquals('banner', new File(app, 'build/libs/banner.txt').text)
        assertFalse(new File(app, 'build/libs/mybatis').exists())
    }

    @Test
    void packMovesScriptsWritesProfileAndDeletesSourcesJar() {
        def libs = new File(app, 'build/libs')
        assertEquals('start', new File(libs, 'start.sh').text)
        assertEquals('stop', new File(libs, 'stop.sh').text)
        // build-prod.gradle from the shell resources is expected to be renamed to build.gradle.
        assertEquals('// prod build', new File(libs, 'build.gradle').text)
        assertEquals('spring.profiles.active=prod', new File(libs, 'config/application.properties').text)
        assertFalse(new File(libs, 'shell').exists())
        assertFalse(new File(libs, 'java-app-sources.jar').exists())
        assertTrue(new File(libs, 'java-app.jar').exists())
    }

    @Test
    void reWritePropertiesFileWritesNoFileWhereNoneExists() {
        // Called directly. root has no config folder, so the expected result is null and no folder
        // is created.
        assertNull(LeisureUtils.reWritePropertiesFile(root.absolutePath, 'x', null))
        assertFalse(new File(root, 'config').exists())
    }

    @Test
    void delDeletesTheBuildFolder() {
        // Uses its own project so deleting build cannot touch files that other tests read.
        def dir = new File(root, 'del')
        project(dir, '')
        write(dir, 'build/old.txt', 'old')
        gradle(dir, 'del')
        assertFalse(new File(dir, 'build').exists())
    }

    @Test
    void buildIncludeXmlTaskCopiesXmlIntoIdeOutput() {
        assertEquals('<mapper/>', new File(app, 'out/production/classes/app/Mapper.xml').text)
        // Only the xml file is copied, not the Java source beside it.
        assertFalse(new File(app, 'out/production/classes/app/Main.java').exists())
    }

    @Test
    void roleTaskWritesControllersFromTemplatesOverExistingOnes() {
        // The template is read from the compiled plug-in resources, so the check follows template
        // edits. The class file shows the generated controller was also compiled.
        def template = new File('target/classes/templates/RoleController.java.template').text
        assertEquals(template, new File(app, 'src/main/java/system/admin/controller/RoleController.java').text)
        assertTrue(new File(app, 'build/classes/java/main/system/admin/controller/RoleController.class').exists())
    }
}
