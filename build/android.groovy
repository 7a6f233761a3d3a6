// Android build steps that Maven has no plugin for here (no Gradle, no Android SDK):
// 1. each resolved aar is unpacked and its classes.jar takes the aar's place on the classpath;
// 2. Debian's aapt2 compiles the aars' res/ and src/main/res, then links them against
//    framework-res.apk into ru.pelraro.lanrabex.R and the resources apk that Robolectric reads.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def flatRoot = new File(target, 'aapt')
def rDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'lanrabex-res.apk')
[aarRoot, flatRoot, rDir].each { it.mkdirs() }

def run = { List<String> cmd ->
    def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = proc.inputStream.text
    if (proc.waitFor() != 0) {
        throw new RuntimeException("${cmd[0..1].join(' ')} failed:\n${out}")
    }
}

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'

def overlays = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.sort { it.artifactId }.each { a ->
    def dir = new File(aarRoot, "${a.artifactId}-${a.version}")
    def aarFile = a.file
    if (!dir.exists() || dir.lastModified() < aarFile.lastModified()) {
        dir.deleteDir()
        dir.mkdirs()
        new java.util.zip.ZipFile(aarFile).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { e ->
                def f = new File(dir, e.name)
                f.parentFile.mkdirs()
                f.withOutputStream { os -> os << zip.getInputStream(e) }
            }
        }
    }
    def classes = new File(dir, 'classes.jar')
    if (classes.exists()) {
        a.file = classes
        a.artifactHandler = jarHandler
    }
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) {
        def flat = new File(flatRoot, "${a.artifactId}.zip")
        if (!flat.exists() || flat.lastModified() < aarFile.lastModified()) {
            run(['aapt2', 'compile', '--dir', res.path, '-o', flat.path])
        }
        overlays << flat.path
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

def appRes = new File(project.basedir, 'src/main/res')
def appFlat = new File(flatRoot, 'app.zip')
run(['aapt2', 'compile', '--dir', appRes.path, '-o', appFlat.path])
overlays << appFlat.path

def link = ['aapt2', 'link', '-I', project.properties['android.framework.res'],
            '--manifest', new File(project.basedir, 'src/main/AndroidManifest.xml').path,
            '--java', rDir.path, '--non-final-ids', '--auto-add-overlay',
            '--extra-packages', packages.unique().join(':'), '-o', apk.path]
overlays.each { link += ['-R', it] }
run(link)

project.addCompileSourceRoot(rDir.path)
// stubs/: the stand-ins for what the SDK talks to (server, push platform), for tests and the start run
project.addTestCompileSourceRoot(new File(project.basedir, 'stubs').path)
log.info("aapt2: ${overlays.size()} resource sets linked into ${apk.name}")
