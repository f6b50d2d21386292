// build/aar.groovy - run by gmavenplus:execute in phase 'initialize'.
// That mojo requires test-scope resolution, so Maven has resolved the project's own
// dependencies once, before this script; it does not resolve them again later in the build,
// so what this script puts into the project's resolved artifacts is what kotlin-maven-plugin
// (${project.compileClasspathElements}/${project.testClasspathElements}) and surefire see.
//
// 1. Every direct <type>aar</type> dependency (declared with a *:* exclusion, so that Maven
//    itself resolves only that file) is a root of a transitive walk done here with Maven's own
//    resolver (POMs from Maven Central), mediated per groupId:artifactId (highest version
//    wins, whether a POM names it as aar or without a type), honouring the <dependencyManagement>
//    "constraints" that androidx POMs carry (sibling modules at the same version).
// 2. Each chosen AAR is unpacked to target/aar/<g>/<a>-<v>/ and enters the class path as its
//    classes.jar (handler with addedToClasspath=true); jars enter as they are.
// 3. Debian's aapt links app res + all AAR res (after rewriting the aapt2-only <id name=".."/>
//    and dropping android:lStar, unknown to the API-29 framework-res) into
//    target/robolectric/resources.ap_, and writes R.java for the app package and every AAR package
//    (--extra-packages, and the packages in android.extraPackages) to target/generated-sources/r (added as a compile source root).
// 4. Writes com/android/tools/test_config.properties for Robolectric (binary resources).
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact as AetherArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.collection.DependencyCollectionException
import org.eclipse.aether.collection.DependencyGraphTransformer
import org.eclipse.aether.graph.Dependency as AetherDependency
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def say = { String s -> log.info("[aar] " + s) }
File target = new File(project.build.directory)
File base = project.basedir
File aarRoot = new File(target, 'aar')
def ver = { String v -> new ComparableVersion(v) }
int maxApi = (project.properties['android.aapt.maxApi'] ?: '29') as int
def handler = new DefaultArtifactHandler('aar')
handler.extension = 'aar'
handler.language = 'java'
handler.addedToClasspath = true
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.extension = 'jar'
jarHandler.language = 'java'
jarHandler.addedToClasspath = true
def repos = project.remoteProjectRepositories
RepositorySystem system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession

// ---------------------------------------------------------------- unpack + aapt1 sanitising
def unpack = { String g, String a, String v, File aarFile ->
    File dir = new File(aarRoot, "${g}/${a}-${v}")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < aarFile.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(aarFile).withCloseable { z ->
            z.entries().each { e ->
                File out = new File(dir, e.name)
                if (!out.canonicalPath.startsWith(dir.canonicalPath + File.separator)) return
                if (e.directory) { out.mkdirs() } else {
                    out.parentFile.mkdirs()
                    out.withOutputStream { os -> os << z.getInputStream(e) }
                }
            }
        }
        File res = new File(dir, 'res')
        // the Debian framework-res.apk is API 29: resource dirs for newer APIs cannot be linked
        if (res.isDirectory()) res.listFiles().each { d ->
            def m = (d.name =~ /-v(\d+)(-|$)/)
            if (m.find() && (m.group(1) as int) > maxApi) d.deleteDir()
        }
        if (res.isDirectory()) res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
                String t = f.getText('UTF-8')
                String u = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                            .replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
                            .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
                if (u != t) f.setText(u, 'UTF-8')
            }
        }
        stamp.text = aarFile.path
    }
    dir
}

// ---------------------------------------------------------------- 1. transitive walk
def rawSession = new DefaultRepositorySystemSession(repoSession)
rawSession.dependencyGraphTransformer = ({ node, ctx -> node } as DependencyGraphTransformer) // keep every version
Map<String, org.apache.maven.artifact.Artifact> mavenResolved = [:]
project.artifacts.each { mavenResolved["${it.groupId}:${it.artifactId}".toString()] = it }

// roots: g, a, v, ext, compile?
List<Map> roots = project.dependencies.findAll { it.type == 'aar' }.collect {
    [g: it.groupId, a: it.artifactId, v: it.version, ext: 'aar', compile: (it.scope ?: 'compile') in ['compile', 'provided']]
}
Map<String, Map> chosen = [:]
Set<String> warned = new HashSet()
Map<String, List> descriptorCache = [:]
def managedOf = { String g, String a, String v ->
    String k = "$g:$a:$v"
    if (!descriptorCache.containsKey(k)) {
        try {
            def r = system.readArtifactDescriptor(repoSession, new ArtifactDescriptorRequest(new AetherArtifact(g, a, '', 'pom', v), repos, null))
            descriptorCache[k] = r.managedDependencies*.artifact
        } catch (Exception e) { descriptorCache[k] = [] }
    }
    descriptorCache[k]
}
Set<String> walked = new HashSet()
for (int round = 0; round < 10; round++) {
    roots.each { r ->
        String rk = "${r.g}:${r.a}:${r.v}:${r.ext}:${r.compile}"
        if (!walked.add(rk)) return
        def req = new CollectRequest(new AetherDependency(new AetherArtifact(r.g, r.a, '', r.ext, r.v), r.compile ? 'compile' : 'test'), repos)
        def root
        try { root = system.collectDependencies(rawSession, req).root }
        catch (DependencyCollectionException e) {
            root = e.result.root
            e.result.exceptions.each { x -> String m = x.message?.readLines()?.first(); if (warned.add(m)) say "note: ${m}" }
        }
        Set seen = new HashSet()
        def visit
        visit = { node ->
            def a = node.artifact
            if (a != null) {
                if (!seen.add("${a.groupId}:${a.artifactId}:${a.version}:${a.extension}".toString())) return
                String ga = "${a.groupId}:${a.artifactId}".toString()
                def c = chosen[ga]
                if (c == null) { chosen[ga] = c = [version: a.version, aar: false, compile: false] }
                else if (ver(a.version) > ver(c.version)) c.version = a.version
                c.aar = c.aar || a.extension == 'aar'
                c.compile = c.compile || r.compile
            }
            node.children.each { visit(it) }
        }
        visit(root)
    }
    // androidx POMs publish Gradle constraints as <dependencyManagement>: align those siblings
    List<Map> bumps = []
    chosen.each { ga, c ->
        managedOf(*ga.split(':'), c.version).each { m ->
            String mga = "${m.groupId}:${m.artifactId}".toString()
            def mc = chosen[mga]
            if (mc != null && m.version && !m.version.contains('[') && ver(m.version) > ver(mc.version)) {
                bumps << [g: m.groupId, a: m.artifactId, v: m.version, ext: mc.aar ? 'aar' : 'jar', compile: mc.compile]
            }
        }
    }
    if (bumps.isEmpty()) break
    bumps.unique { it.g + ':' + it.a + ':' + it.v }.each { b ->
        String bga = "${b.g}:${b.a}".toString()
        if (ver(b.v) > ver(chosen[bga].version)) chosen[bga].version = b.v
        roots << b
    }
}

// ---------------------------------------------------------------- 2. class path
def resolve = { String g, String a, String v, String ext ->
    try { system.resolveArtifact(repoSession, new ArtifactRequest(new AetherArtifact(g, a, '', ext, v), repos, null)).artifact.file }
    catch (Exception e) { null }
}
List<File> aarDirs = []
Set<org.apache.maven.artifact.Artifact> all = new LinkedHashSet<>(project.artifacts)
List<String> report = []
// AARs Maven resolved itself (direct ones, robolectric's androidx.test:monitor, ...): they stay
mavenResolved.each { ga, a ->
    def c = chosen.remove(ga)
    if (c != null && ver(c.version) > ver(a.version)) report << "WARNING ${ga}: graph wants ${c.version}, pom declares ${a.version}"
    if (a.type == 'aar' && a.file?.name?.endsWith('.aar')) {
        File dir = unpack(a.groupId, a.artifactId, a.version, a.file); aarDirs << dir
        File classes = new File(dir, 'classes.jar')
        if (classes.exists()) { a.file = classes; a.artifactHandler = handler }
        report << "${ga}:${a.version}:aar:${a.scope} (pom)"
    }
}
int added = 0
chosen.sort().each { ga, c ->
    def (g, a) = ga.split(':')
    File f = c.aar ? (resolve(g, a, c.version, 'aar') ?: resolve(g, a, c.version, 'jar'))
                   : (resolve(g, a, c.version, 'jar') ?: resolve(g, a, c.version, 'aar'))
    if (f == null) { report << "${ga}:${c.version} (no jar/aar served: skipped)"; return }
    String scope = c.compile ? 'compile' : 'test'
    def art
    if (f.name.endsWith('.aar')) {
        art = new org.apache.maven.artifact.DefaultArtifact(g, a, c.version, scope, 'aar', null, handler)
        File dir = unpack(g, a, c.version, f); aarDirs << dir
        File classes = new File(dir, 'classes.jar')
        if (!classes.exists()) { report << "${ga}:${c.version}:aar (no classes.jar)"; return }
        art.file = classes
    } else {
        art = new org.apache.maven.artifact.DefaultArtifact(g, a, c.version, scope, 'jar', null, jarHandler)
        art.file = f
    }
    all << art; added++
    report << "${ga}:${c.version}:${art.type}:${scope}"
}
project.setResolvedArtifacts(all)
aarRoot.mkdirs()
new File(aarRoot, 'resolved.txt').text = report.join('\n') + '\n'
say "${added} artifacts added from the AAR graph, ${aarDirs.size()} AARs in all (see target/aar/resolved.txt)"
report.findAll { it.startsWith('WARNING') }.each { log.warn("[aar] " + it) }

// ---------------------------------------------------------------- 3. resources with aapt
List<File> resDirs = []
Set<String> packages = new LinkedHashSet<>()
List<File> assetDirs = []
aarDirs.each { dir ->
    File res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    File assets = new File(dir, 'assets')
    if (assets.isDirectory() && assets.list().length > 0) assetDirs << assets
    File mf = new File(dir, 'AndroidManifest.xml')
    if (mf.exists()) {
        def m = (mf.text =~ /package\s*=\s*"([^"]+)"/)
        if (m.find()) packages << m.group(1)
    }
}
String appPkg = project.properties['android.package']
File manifest = new File(base, 'src/main/AndroidManifest.xml')
File appRes = new File(base, 'src/main/res')
File gen = new File(target, 'generated-sources/r')
File outDir = new File(target, 'robolectric')
File apk = new File(outDir, 'resources.ap_')
File mergedAssets = new File(outDir, 'assets')
String framework = project.properties['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'

long newest = 0L
[manifest, new File(base, 'pom.xml')].each { newest = Math.max(newest, it.lastModified()) }
appRes.eachFileRecurse { newest = Math.max(newest, it.lastModified()) }
new File(base, 'src/main/assets').with { if (it.isDirectory()) { newest = Math.max(newest, it.lastModified()); it.eachFileRecurse { f -> newest = Math.max(newest, f.lastModified()) } } }
resDirs.each { newest = Math.max(newest, new File(it.parentFile, '.unpacked').lastModified()) }

if (!apk.exists() || apk.lastModified() < newest || !new File(gen, appPkg.replace('.', '/') + '/R.java').exists()) {
    gen.deleteDir(); gen.mkdirs(); outDir.mkdirs(); mergedAssets.deleteDir(); mergedAssets.mkdirs()
    new File(base, 'src/main/assets').with { if (it.isDirectory()) assetDirs.add(0, it) }
    assetDirs.each { d ->
        d.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            File t = new File(mergedAssets, d.toPath().relativize(f.toPath()).toString())
            if (!t.exists()) { t.parentFile.mkdirs(); t.bytes = f.bytes }
        }
    }
    List<String> cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                        '-M', manifest.path, '-S', appRes.path]
    resDirs.each { cmd += ['-S', it.path] }
    String extra = project.properties['android.extraPackages']
    if (extra) cmd += ['--extra-packages', extra]
    cmd += ['-I', framework, '-F', apk.path, '-J', gen.path, '-A', mergedAssets.path,
            '--output-text-symbols', outDir.path]
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    String out = p.inputStream.text
    int rc = p.waitFor()
    new File(outDir, 'aapt.log').text = cmd.join(' ') + '\n' + out
    if (rc != 0) throw new RuntimeException("aapt failed (${rc}):\n" + out.readLines().take(60).join('\n'))
    // library R classes, as AGP makes them: each AAR's R.txt names its symbols, the merged
    // table (target/robolectric/R.txt) gives their final values
    Map<String, String> sym = [:]
    new File(outDir, 'R.txt').eachLine { l -> def q = l.split(' ', 4); if (q.length == 4) sym[q[1] + ' ' + q[2]] = q[3] }
    int nR = 0, missing = 0
    Set<String> donePkgs = new HashSet([appPkg])
    // no second R class for a package whose R the sources hold (coil.base, com.meta.spatial.isdk)
    new File(base, 'src/main/java').eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (f.name == 'R.java') {
            def m = (f.text =~ /package\s+([\w.]+)\s*;/)
            if (m.find()) donePkgs << m.group(1)
        }
    }
    aarDirs.each { dir ->
        File rtxt = new File(dir, 'R.txt')
        File mf = new File(dir, 'AndroidManifest.xml')
        if (!rtxt.exists() || rtxt.length() == 0 || !mf.exists()) return
        def m = (mf.text =~ /package\s*=\s*"([^"]+)"/)
        if (!m.find() || !donePkgs.add(m.group(1))) return
        String pkg = m.group(1)
        Map<String, List<String>> byType = new TreeMap()
        rtxt.eachLine { l ->
            def q = l.split(' ', 4); if (q.length < 4) return
            String v = sym[q[1] + ' ' + q[2]]
            if (v == null) { missing++; v = q[3] }
            String decl = q[0] == 'int[]' ? "public static final int[] ${q[2]} = ${v};" : "public static final int ${q[2]} = ${v};"
            byType.computeIfAbsent(q[1]) { [] } << decl
        }
        StringBuilder sb = new StringBuilder("package ${pkg};\n\npublic final class R {\n")
        byType.each { t, decls -> sb << "  public static final class ${t} {\n"; decls.each { sb << '    ' << it << '\n' }; sb << '  }\n' }
        sb << '}\n'
        File rf = new File(gen, pkg.replace('.', '/') + '/R.java'); rf.parentFile.mkdirs(); rf.text = sb.toString()
        nR++
    }
    say "aapt: ${resDirs.size() + 1} res dirs; R.java for ${appPkg} + ${nR} library packages (${missing} symbols not in the merged table)"
} else {
    say "resources up to date"
}
project.addCompileSourceRoot(gen.path)

// ---------------------------------------------------------------- 4. Robolectric config
File tc = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
tc.text = """android_merged_manifest=${manifest.path}
android_resource_apk=${apk.path}
android_merged_assets=${mergedAssets.path}
android_custom_package=${appPkg}
"""
