#!/usr/bin/env python3
"""Build step run by Maven before compiling (generate-sources).

Android's own build does these things; Maven and Debian's aapt v1 need them spelled out:
- the classes of every AAR (copied by maven-dependency-plugin to target/aar-files) go to target/classes;
- the AARs' resources are rewritten for aapt v1, then one aapt call builds R for the app and every
  library package, and the binary resources and assets that Robolectric loads (target/resources.ap_);
- view-binding classes are generated from the app's layouts (as Android's build does);
- the native library libaes_whitebox is built with gcc;
- the Kotlin sources in the build are src/main/java less the files named in not-in-build.txt, and stubs/
  (stubs/backend is the stand-in server, compiled with the tests);
- Robolectric's test_config.properties points at the manifest, resources and assets.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = sys.argv[1] if __name__ == "__main__" and len(sys.argv) > 1 else os.path.join(ROOT, "target")
MAIN = os.path.join(ROOT, "src", "main")
PACKAGE = "com.belvafen.yfbpd"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aar_dirs():
    base, files = os.path.join(T, "aars"), os.path.join(T, "aar-files")
    for f in os.listdir(files) if os.path.isdir(files) else []:
        if not os.path.isdir(os.path.join(base, f[:-4])):
            with zipfile.ZipFile(os.path.join(files, f)) as z:
                z.extractall(os.path.join(base, f[:-4]))
    return sorted(os.path.join(base, d) for d in os.listdir(base) if os.path.isdir(os.path.join(base, d)))


def unpack_classes():
    marker = os.path.join(T, "aars", ".classes-done")
    if os.path.exists(marker):
        return
    for d in aar_dirs():
        dest = os.path.join(T, "test-classes" if os.path.basename(d).startswith("androidx.test.") else "classes")
        jars = [os.path.join(d, "classes.jar")]
        libs = os.path.join(d, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in filter(os.path.exists, jars):
            with zipfile.ZipFile(jar) as z:
                z.extractall(dest, [n for n in z.namelist()
                                  if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])
    open(marker, "w").close()


def rewrite_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    return re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)


def library_resources():
    """Copies each AAR's res/ with the rewrites aapt v1 needs; returns [(res dir, package)]."""
    out = []
    for d in aar_dirs():
        res = os.path.join(d, "res")
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        package = re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml")).read()).group(1)
        dest = os.path.join(T, "aar-res", os.path.basename(d))
        out.append((dest, package))
        if os.path.isdir(dest):
            continue
        for folder in os.listdir(res):
            m = re.search(r"-v(\d+)", folder)
            if m and int(m.group(1)) >= 31:
                continue
            for name in os.listdir(os.path.join(res, folder)):
                src, dst = os.path.join(res, folder, name), os.path.join(dest, folder, name)
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                if name.endswith(".xml") and (folder.startswith("values") or folder.startswith("layout")):
                    text = open(src, encoding="utf-8").read()
                    text = rewrite_values(text) if folder.startswith("values") else text.replace('"@id/', '"@+id/')
                    open(dst, "w", encoding="utf-8").write(text)
                else:
                    shutil.copyfile(src, dst)
    return out


def run_aapt(r_dir, apk):
    """One aapt call builds the resources and the app's R; each library's R is a set of subclasses of
    the app's R classes (the ids are the same), which library code reads at run time."""
    libs = library_resources()
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(MAIN, "AndroidManifest.xml"), "-S", os.path.join(MAIN, "res"),
           "-A", os.path.join(MAIN, "assets")]
    for res, _ in libs:
        cmd += ["-S", res]
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    subprocess.run(cmd + ["-I", FRAMEWORK, "-J", r_dir, "-F", apk], check=True)
    app_r = os.path.join(r_dir, *PACKAGE.split("."), "R.java")
    text = open(app_r).read().replace("public static final class", "public static class")
    text = re.sub(r"(public static final int ColorStateListItem_)lStar(\s*=\s*\d+;)",
                  r"\1lStar\2\n        \1android_lStar\2", text)
    open(app_r, "w").write(text)
    inner = re.findall(r"public static class (\w+) \{", text)
    for package in sorted({p for _, p in libs}):
        path = os.path.join(r_dir, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        body = "".join(f"  public static final class {c} extends {PACKAGE}.R.{c} {{}}\n" for c in inner)
        open(path, "w").write(f"package {package};\n\npublic final class R {{\n{body}}}\n")


WIDGET_PACKAGES = {"View": "android.view", "ViewStub": "android.view", "SurfaceView": "android.view",
                   "TextureView": "android.view", "WebView": "android.webkit"}


def binding_name(layout):
    return "".join(p.capitalize() for p in layout.split("_")) + "Binding"


def field_name(view_id):
    parts = view_id.split("_")
    return parts[0] + "".join(p[:1].upper() + p[1:] for p in parts[1:])


def view_class(tag):
    return tag if "." in tag else WIDGET_PACKAGES.get(tag, "android.widget") + "." + tag


def generate_bindings(out_dir):
    """Writes a ViewBinding class for each layout: a field for each view with an id."""
    import xml.etree.ElementTree as ET
    android = "{http://schemas.android.com/apk/res/android}"
    shutil.rmtree(out_dir, ignore_errors=True)
    pkg_dir = os.path.join(out_dir, *PACKAGE.split("."), "databinding")
    os.makedirs(pkg_dir)
    layouts = {}
    res = os.path.join(MAIN, "res")
    for folder in sorted(os.listdir(res)) if os.path.isdir(res) else []:
        if folder.startswith("layout"):
            for f in os.listdir(os.path.join(res, folder)):
                layouts.setdefault(f[:-4], os.path.join(res, folder, f))
    for layout, path in sorted(layouts.items()):
        root = ET.parse(path).getroot()
        if root.tag in ("merge", "layout"):
            continue
        fields = []
        for el in root.iter():
            view_id = el.get(android + "id", "")
            if not view_id.startswith("@+id/") and not view_id.startswith("@id/"):
                continue
            view_id = view_id.split("/", 1)[1]
            if el.tag == "include":
                included = el.get("layout").split("/", 1)[1]
                fields.append((binding_name(included), field_name(view_id), view_id, True))
            elif el.tag not in ("fragment", "requestFocus"):
                fields.append((view_class(el.tag), field_name(view_id), view_id, False))
        name, root_type = binding_name(layout), view_class(root.tag)
        decl = "".join(f"  public final {t} {f};\n" for t, f, _, _ in fields)
        assign = "".join(f"    this.{f} = {'%s.bind(rootView.findViewById(R.id.%s))' % (t, i) if inc else '(%s) rootView.findViewById(R.id.%s)' % (t, i)};\n"
                         for t, f, i, inc in fields)
        java = f"""// Generated by scripts/prepare.py from res/{os.path.basename(os.path.dirname(path))}/{layout}.xml
package {PACKAGE}.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import {PACKAGE}.R;

public final class {name} implements androidx.viewbinding.ViewBinding {{
  private final {root_type} rootView;
{decl}
  private {name}(View rootView) {{
    this.rootView = ({root_type}) rootView;
{assign}  }}

  @Override
  public {root_type} getRoot() {{
    return rootView;
  }}

  public static {name} inflate(LayoutInflater inflater) {{
    return inflate(inflater, null, false);
  }}

  public static {name} inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {{
    View root = inflater.inflate(R.layout.{layout}, parent, false);
    if (attachToParent) {{
      parent.addView(root);
    }}
    return bind(root);
  }}

  public static {name} bind(View rootView) {{
    return new {name}(rootView);
  }}
}}
"""
        open(os.path.join(pkg_dir, name + ".java"), "w").write(java)


def build_native():
    src = os.path.join(MAIN, "cpp", "aes_whitebox.c")
    if not os.path.exists(src):
        return
    java_home = os.environ.get("JAVA_HOME") or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("javac"))))
    out = os.path.join(T, "native")
    os.makedirs(out, exist_ok=True)
    subprocess.run(["gcc", "-shared", "-fPIC", "-O2", "-I" + os.path.join(java_home, "include"),
                    "-I" + os.path.join(java_home, "include", "linux"), src, "-lcrypto",
                    "-o", os.path.join(out, "libaes_whitebox.so")], check=True)


def sources_in_build(include_all=False):
    """The Kotlin files in the build: src/main/java less not-in-build.txt, and stubs/ less stubs/backend."""
    listed = set()
    if not include_all:
        listed = {l.strip() for l in open(os.path.join(ROOT, "not-in-build.txt")) if l.strip()}
    files = []
    for top in ("src/main/java", "stubs"):
        for dirpath, dirs, names in os.walk(os.path.join(ROOT, top)):
            if os.path.relpath(dirpath, ROOT).startswith("stubs/backend"):
                continue
            for n in names:
                rel = os.path.relpath(os.path.join(dirpath, n), ROOT)
                if n.endswith((".kt", ".java")) and rel not in listed:
                    files.append(rel)
    return sorted(files)


def copy_sources(dest):
    shutil.rmtree(dest, ignore_errors=True)
    for rel in sources_in_build():
        target = os.path.join(dest, rel)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        shutil.copyfile(os.path.join(ROOT, rel), target)


def write_test_config():
    path = os.path.join(T, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w").write(
        f"android_resource_apk={os.path.join(T, 'resources.ap_')}\n"
        f"android_merged_manifest={os.path.join(MAIN, 'AndroidManifest.xml')}\n"
        f"android_merged_assets={os.path.join(MAIN, 'assets')}\n"
        f"android_custom_package={PACKAGE}\n")


if __name__ == "__main__":
    unpack_classes()
    run_aapt(os.path.join(T, "generated-sources", "r"), os.path.join(T, "resources.ap_"))
    generate_bindings(os.path.join(T, "generated-sources", "binding"))
    build_native()
    copy_sources(os.path.join(T, "kt-src"))
    write_test_config()
