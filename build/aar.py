#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aar and makes R with Debian's aapt.

For each AAR: its classes.jar (and libs/*.jar) go into target/classes, its res/ is rewritten for
aapt1 (<id name="x"/> becomes <item type="id" name="x"/>) and added with -S, and its package is
added to --extra-packages when its R.txt is not empty. aapt then writes the R sources to
target/generated-sources/r and the linked resources to target/resources.ap_.

Usage: aar.py <project dir> <build dir>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ID_TAG = re.compile(rb'<id\s+name="([^"]+)"\s*/>')


def unpack(aar, out, classes):
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if not name.startswith("META-INF/"):
                        z.extract(name, classes)
    res = os.path.join(out, "res")
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith(".xml"):
                p = os.path.join(root, f)
                data = open(p, "rb").read()
                fixed = ID_TAG.sub(rb'<item type="id" name="\1"/>', data)
                if fixed != data:
                    open(p, "wb").write(fixed)


def package_of(out):
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    return re.search(r'package="([^"]+)"', manifest).group(1)


def main(project, build):
    aars = os.path.join(build, "aar")
    unpacked = os.path.join(build, "aar-unpacked")
    classes = os.path.join(build, "classes")
    r_dir = os.path.join(build, "generated-sources", "r")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(r_dir, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        if not aar.endswith(".aar"):
            continue
        src = os.path.join(aars, aar)
        out = os.path.join(unpacked, aar[:-4])
        stamp = os.path.join(out, ".done")
        if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(src) \
                or not os.path.isdir(classes) or not os.listdir(classes):
            unpack(src, out, classes)
            open(stamp, "w").close()
        if os.path.isdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))
        r_txt = os.path.join(out, "R.txt")
        if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
            packages.append(package_of(out))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(project, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(project, "src/main/res")]
    for res in res_dirs:
        cmd += ["-S", res]
    if packages:
        cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
    assets = os.path.join(project, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "-J", r_dir, "-F", os.path.join(build, "resources.ap_")]
    subprocess.run(cmd, check=True)
    # The first commit holds com.youdao.u_course.Manifest itself; keep that one.
    generated = os.path.join(r_dir, "com/youdao/u_course/Manifest.java")
    if os.path.exists(generated):
        os.remove(generated)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
