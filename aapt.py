#!/usr/bin/env python3
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path (target/classes) and compiles the app's resources with
# theirs through Debian's aapt into R.java and target/resources.ap_ (read by Robolectric).
import glob, os, re, shutil, subprocess, zipfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), "target"))
shutil.rmtree("aar", True)
shutil.rmtree("generated-sources/r", True)
os.makedirs("generated-sources/r")
libraries = {}
for aar in sorted(glob.glob("aars/*.aar")):
    folder = "aar/" + os.path.basename(aar)[:-4]
    zipfile.ZipFile(aar).extractall(folder)
    for jar in glob.glob(folder + "/classes.jar") + glob.glob(folder + "/libs/*.jar"):
        zipfile.ZipFile(jar).extractall("classes")
    libraries[folder] = re.search(r'package="([^"]*)"', open(folder + "/AndroidManifest.xml").read()).group(1)
# The support library (for the file picker) and androidx hold the same resources.
support = [folder for folder, package in libraries.items() if package.startswith("android.support")]


def edit(path, change):
    with open(path) as f:
        text = f.read()
    with open(path, "w") as f:
        f.write(change(text))


def resources(folders, pattern):
    return [path for folder in folders for path in glob.glob(folder + "/res/" + pattern)]


# aapt 1 can't read some aapt2-only syntax of the libraries: rewrite it.
for path in resources(libraries, "values*/*.xml"):
    edit(path, lambda text: re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>',
                                   re.sub(r'<attr format="[^"]*" (name="android:)', r'<attr \1', text)))
for path in resources(libraries, "layout*/*.xml"):
    edit(path, lambda text: text.replace('"@id/', '"@+id/'))

# Attributes that androidx defines too stay plain references in the support library's styleables.
androidx = [folder for folder in libraries if folder not in support]
defined = set(re.findall(r'<attr [^>]*name="(\w+)"', "".join(open(p).read() for p in resources(androidx, "values*/*.xml"))))
for path in resources(support, "values*/*.xml"):
    edit(path, lambda text: re.sub(r'<attr [^>]*name="(\w+)"[^>/]*>.*?</attr>',
                                   lambda m: '<attr name="%s"/>' % m.group(1) if m.group(1) in defined else m.group(0), text, flags=re.S))

# Files that both hold (layouts, drawables, ...) are renamed in the support library, which keeps its own.
def kind_and_name(path):
    return os.path.basename(os.path.dirname(path)).split("-")[0], os.path.basename(path).split(".")[0]


taken = {kind_and_name(path) for path in resources(androidx, "[!v]*/*")}
renamed = set()
for path in resources(support, "[!v]*/*"):
    if kind_and_name(path) in taken:
        renamed.add(kind_and_name(path))
        os.rename(path, os.path.join(os.path.dirname(path), "support_" + os.path.basename(path)))
for path in resources(support, "*/*.xml"):
    edit(path, lambda text: re.sub(r'@(\w+)/(\w+)', lambda m: "@%s/support_%s" % m.groups() if m.groups() in renamed else m.group(0), text))

subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", "../src/main/AndroidManifest.xml", "-S", "../src/main/res"]
               + [arg for folder in libraries if os.path.isdir(folder + "/res") for arg in ("-S", folder + "/res")]
               + ["-I", "/usr/share/android-framework-res/framework-res.apk",
                  "--extra-packages", ":".join(sorted(set(libraries.values()))),
                  "-J", "generated-sources/r", "-F", "resources.ap_"], check=True)

# The support packages' R fields point at their renamed resources.
def point_at_renamed(block):
    kind, ids = block.group(1), dict(re.findall(r" int (\w+)=(\w+);", block.group(2)))
    return re.sub(r" int (\w+)=\w+;", lambda field: " int %s=%s;" % (field.group(1), ids["support_" + field.group(1)])
                  if (kind, field.group(1)) in renamed else field.group(0), block.group(0))


for path in glob.glob("generated-sources/r/android/support/**/R.java", recursive=True):
    edit(path, lambda text: re.sub(r"class (\w+) \{(.*?)\n    \}", point_at_renamed, text, flags=re.S))
