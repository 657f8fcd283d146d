#!/usr/bin/env python3
"""Prepares the Android libraries for the Maven build (see README).

Unpacks the AARs that the root pom copied into <out>/aar, merges their classes into one jar,
rewrites their resources for Debian's aapt (v1), links them with this project's res/ into
resources.ap_ and R classes, and writes Robolectric's test_config.properties.

Usage: prepare_android.py <out dir>
"""
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
RES = os.path.join(ROOT, "src/main/res")
PACKAGE = "am.mediastre.mediastreamplatformsdkandroid"


def files_under(top):
    for base, _, names in os.walk(top):
        for name in sorted(names):
            yield os.path.join(base, name)


def stamp(out):
    digest = hashlib.sha256(open(__file__, "rb").read())
    inputs = [MANIFEST] + sorted(files_under(RES)) + sorted(files_under(os.path.join(out, "aar")))
    for path in inputs:
        digest.update(("%s %d %d\n" % (path, os.path.getsize(path), os.path.getmtime(path))).encode())
    return digest.hexdigest()


def unpack(aar, dest):
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)


def framework_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True,
                          text=True, check=True).stdout
    return set(re.findall(r"android:attr/(\w+):", dump))


def drop_styleable_repeats(block):
    seen = set()

    def keep(match):
        element = match.group(0)
        name = re.search(r'name="([^"]+)"', element).group(1)
        if name in seen:
            return ""
        seen.add(name)
        if name.startswith("android:"):
            element = re.sub(r'\s+format="[^"]*"', "", element, count=1)
        return element

    return re.sub(r"<attr\b[^>]*?/>|<attr\b[^>]*?[^/]>.*?</attr>", keep, block, flags=re.S)


def rewrite_library_res(res, macros, known_attrs):
    for folder in os.listdir(res):
        version = re.search(r"-v(\d+)(-|$)", folder)
        if version and int(version.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, folder))
    for path in files_under(res):
        if not path.endswith(".xml"):
            continue
        text = open(path, encoding="utf-8").read()
        new = re.sub(r"<macro\b[^>]*>.*?</macro>", "", text, flags=re.S)
        new = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], new)
        new = re.sub(r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<dimen\s+name="([^"]+)">([^<]*%)</dimen>',
                     r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        new = re.sub(r"<declare-styleable\b.*?</declare-styleable>",
                     lambda m: drop_styleable_repeats(m.group(0)), new, flags=re.S)

        def unknown(match):
            return "" if match.group(1) not in known_attrs else match.group(0)

        new = re.sub(r'<attr\s+name="android:(\w+)"\s*/>', unknown, new)
        new = re.sub(r'<item\s+name="android:(\w+)"[^>]*?(?:/>|>.*?</item>)', unknown, new, flags=re.S)
        if os.path.basename(os.path.dirname(path)).startswith("layout"):
            new = new.replace('="@id/', '="@+id/')
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


LSTAR = 0x01010647  # android:lStar (API 31)


def add_lstar(source):
    """The API 29 framework has no android:lStar, so aapt drops it from ColorStateListItem, whose
    R field androidx.core reads to inflate any colour list; put it back at its sorted place."""
    match = re.search(r"int\[\] ColorStateListItem = \{([^}]*)\};", source)
    if not match:
        return source
    ids = [int(i, 16) for i in match.group(1).replace(",", " ").split()]
    at = sum(1 for i in ids if i < LSTAR)
    ids.insert(at, LSTAR)
    source = re.sub(r"(int ColorStateListItem_\w+ = )(\d+);",
                    lambda m: m.group(1) + str(int(m.group(2)) + (int(m.group(2)) >= at)) + ";", source)
    return (source[:match.start(1)] + " " + ", ".join("0x%08x" % i for i in ids) + " " + source[match.end(1):match.end()]
            + "\n        public static final int ColorStateListItem_android_lStar = %d;" % at + source[match.end():])


def main(out):
    out = os.path.abspath(out)
    stamp_file = os.path.join(out, "prepared.stamp")
    current = stamp(out)
    if os.path.exists(stamp_file) and open(stamp_file).read() == current:
        print("Android libraries and resources are up to date")
        return
    for name in ("unpacked", "gen", "classes", "r-classes", "test", "test-config"):
        shutil.rmtree(os.path.join(out, name), ignore_errors=True)

    libs = []
    for aar in sorted(os.listdir(os.path.join(out, "aar"))):
        dest = os.path.join(out, "unpacked", aar[:-4])
        unpack(os.path.join(out, "aar", aar), dest)
        libs.append(dest)

    merged = os.path.join(out, "classes")
    for lib in libs:
        jars = [os.path.join(lib, "classes.jar")]
        if os.path.isdir(os.path.join(lib, "libs")):
            jars += [os.path.join(lib, "libs", j) for j in os.listdir(os.path.join(lib, "libs"))]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(merged)

    macros = {}
    for lib in libs:
        for path in files_under(os.path.join(lib, "res")):
            if path.endswith(".xml"):
                for name, value in re.findall(r'<macro\s+name="(\w+)"\s*>([^<]*)</macro>',
                                              open(path, encoding="utf-8").read()):
                    macros[name] = value.strip()
    known_attrs = framework_attrs()
    res_dirs, packages = [], []
    for lib in libs:
        res = os.path.join(lib, "res")
        if os.path.isdir(res) and os.listdir(res):
            rewrite_library_res(res, macros, known_attrs)
            res_dirs.append(res)
            manifest = open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

    gen = os.path.join(out, "gen")
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "-m", "-J", gen, "-M", MANIFEST, "-S", RES]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "--auto-add-overlay",
                "--extra-packages", ":".join(sorted(set(packages))),
                "-F", os.path.join(out, "resources.ap_")]
    subprocess.run(command, check=True)

    sources = sorted(p for p in files_under(gen) if p.endswith(".java"))
    for path in sources:
        source = open(path, encoding="utf-8").read()
        open(path, "w", encoding="utf-8").write(add_lstar(source))
    with open(os.path.join(out, "r-sources.txt"), "w") as listing:
        listing.write("\n".join(sources))
    subprocess.run(["javac", "-J-Xmx3g", "-nowarn", "-encoding", "UTF-8", "--release", "8",
                    "-d", merged, "@" + os.path.join(out, "r-sources.txt")], check=True)

    jar = os.path.join(out, "android-libs.jar")
    with zipfile.ZipFile(jar + ".tmp", "w", zipfile.ZIP_DEFLATED) as z:
        for path in files_under(merged):
            z.write(path, os.path.relpath(path, merged))
    os.replace(jar + ".tmp", jar)
    shutil.rmtree(merged)

    test_dir = os.path.join(out, "test")
    for aar in sorted(os.listdir(os.path.join(out, "test-aar"))):
        with zipfile.ZipFile(os.path.join(out, "test-aar", aar)) as z:
            os.makedirs(test_dir, exist_ok=True)
            with open(os.path.join(test_dir, aar[:-4] + ".jar"), "wb") as target:
                target.write(z.read("classes.jar"))
    config = os.path.join(out, "test-config", "com", "android", "tools")
    os.makedirs(config)
    with open(os.path.join(config, "test_config.properties"), "w") as properties:
        properties.write("android_resource_apk=%s\n" % os.path.join(out, "resources.ap_"))
        properties.write("android_merged_manifest=%s\n" % MANIFEST)
        properties.write("android_custom_package=%s\n" % PACKAGE)

    open(stamp_file, "w").write(current)


if __name__ == "__main__":
    main(sys.argv[1])
