// build/sources.groovy - run by gmavenplus:execute in phase 'initialize', before aar.groovy.
// Until every first-commit file compiles, the build compiles a copy of src/main/java less the
// files named in build/not-yet-built.txt (one path a line, relative to src/main/java; '#' starts
// a comment). The copy keeps each file's time, so an unchanged file stays unchanged.
import java.nio.file.Files
import java.nio.file.StandardCopyOption

File base = project.basedir
File src = new File(base, 'src/main/java')
File out = new File(project.build.directory, 'main-java')
Set<String> left = new File(base, 'build/not-yet-built.txt').readLines('UTF-8')
        .collect { it.replaceAll(/#.*/, '').trim() }.findAll { it }.toSet()
Set<String> wanted = new HashSet()
src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    String rel = src.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/' as char)
    if (rel in left) return
    wanted << rel
    File t = new File(out, rel)
    if (!t.exists() || t.lastModified() != f.lastModified() || t.length() != f.length()) {
        t.parentFile.mkdirs()
        Files.copy(f.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
    }
}
if (out.isDirectory()) out.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    String rel = out.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/' as char)
    if (!(rel in wanted)) f.delete()
}
log.info("[sources] ${wanted.size()} files of src/main/java in the build, ${left.size()} not yet")
