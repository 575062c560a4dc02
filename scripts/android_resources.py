#!/usr/bin/env python3
"""Android build steps that Maven lacks, run by the pom in generate-sources.

Usage: android_resources.py <project dir> <build dir> [package folder left out of the build ...]

1. Unpacks the AARs that maven-dependency-plugin listed (build/aars-main.txt, build/aars-test.txt)
   and their classes into build/classes and build/test-classes.
2. Rewrites copies of the AARs' resources and the app's src/main/res so that Debian's aapt v1
   (Android 10) reads them, and writes values/public.xml from the given R.java so that the app's
   resources keep its ids.
3. Runs aapt once to make build/resources.ap_ and checks aapt's ids against R.java: a resource of
   the app that R.java lacks, or an id that differs, fails the build.
0. Links the app's sources, less the package folders named on the command line, into
   build/main-sources, the source root of both compilers.
4. Writes the libraries' R classes (from each AAR's R.txt, with aapt's ids) into
   build/generated-sources/library-r, and Robolectric's test_config.properties.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.norrovel.android"
MAX_API = 29


def main():
    project, build = os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2])
    link_sources(project, build, sys.argv[3:])
    main_aars = unpack_aars(os.path.join(build, "aars-main.txt"), os.path.join(build, "aars", "main"))
    test_aars = unpack_aars(os.path.join(build, "aars-test.txt"), os.path.join(build, "aars", "test"))
    unpack_classes(main_aars, os.path.join(build, "classes"))
    unpack_classes(test_aars, os.path.join(build, "test-classes"))

    known_attrs = framework_attrs()
    res_root = os.path.join(build, "res")
    shutil.rmtree(res_root, ignore_errors=True)
    app_res = os.path.join(res_root, "app")
    r_java = os.path.join(project, "src/main/java/com/norrovel/android/R.java")
    given = read_r_java(r_java)
    src_res = os.path.join(project, "src/main/res")
    if os.path.isdir(src_res):
        rewrite_res(src_res, app_res, known_attrs)
    os.makedirs(os.path.join(app_res, "values"), exist_ok=True)
    app_names = defined_resources(app_res)
    write_public_xml(given, app_names, os.path.join(app_res, "values", "public.xml"))
    lib_res = []
    for name, path in main_aars:
        if os.path.isdir(os.path.join(path, "res")):
            out = os.path.join(res_root, "lib", name)
            rewrite_res(os.path.join(path, "res"), out, known_attrs)
            lib_res.append(out)
    add_missing_attrs(res_root, app_res)

    manifest = os.path.join(project, "src/main/AndroidManifest.xml")
    apk = os.path.join(build, "resources.ap_")
    symbols = os.path.join(build, "aapt-symbols")
    aapt_r = os.path.join(build, "aapt-r")
    for d in (symbols, aapt_r):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
               "-F", apk, "-J", aapt_r, "--output-text-symbols", symbols, "-S", app_res]
    for path in lib_res:
        command += ["-S", path]
    # The packed assets: src/main/assets plus the terminal page's xterm files, which the pom's
    # npm step installs into build/npm.
    assets = os.path.join(build, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(project, "src/main/assets"), assets)
    xterm = os.path.join(build, "npm", "node_modules", "@xterm")
    for name in ("xterm/lib/xterm.js", "xterm/css/xterm.css", "addon-fit/lib/addon-fit.js"):
        shutil.copy(os.path.join(xterm, name), os.path.join(assets, "terminal"))
    command += ["-A", assets]
    result = subprocess.run(command, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit("aapt failed:\n" + result.stdout + result.stderr)
    table = read_r_txt(os.path.join(symbols, "R.txt"))
    check_ids(given, table, app_names)
    write_library_r(main_aars, table, os.path.join(build, "generated-sources", "library-r"))
    config = os.path.join(build, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                f"android_custom_package={PACKAGE}\n")


def link_sources(project, build, left_out):
    source = os.path.join(project, "src/main/java")
    app = os.path.join("com", "norrovel", "android")
    out = os.path.join(build, "main-sources")
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(os.path.join(out, app))
    for name in os.listdir(os.path.join(source, app)):
        if name not in left_out:
            os.symlink(os.path.join(source, app, name), os.path.join(out, app, name))


def unpack_aars(listing, root):
    """Unpacks each AAR that maven-dependency-plugin listed into root/<artifact>."""
    aars = []
    for aar in sorted(filter(None, read(listing).strip().split(os.pathsep))):
        name = os.path.basename(aar)[:-len(".aar")]
        out = os.path.join(root, name)
        if not os.path.isdir(out):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
        aars.append((name, out))
    return aars


def unpack_classes(aars, target):
    os.makedirs(target, exist_ok=True)
    for _, path in aars:
        jars = [os.path.join(path, "classes.jar")]
        libs = os.path.join(path, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        for jar in jars:
            if not os.path.isfile(jar):
                continue
            stamp = os.path.join(target, ".unpacked-" + re.sub(r"[^A-Za-z0-9]", "_", jar))
            if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    # Kotlin finds top-level functions through META-INF/*.kotlin_module.
                    if entry.endswith(".kotlin_module") or (entry.endswith(".class")
                                                            and not entry.startswith("META-INF/")):
                        z.extract(entry, target)
            open(stamp, "w").close()


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x[0-9a-f]+ android:attr/(\w+)", out))


MISSING_ATTRS = {}  # android attr unknown to API 29 -> local attr name, declared in values


def rewrite_res(src, dst, known_attrs):
    macros = {}
    for folder in os.listdir(src):
        if folder.startswith("values"):
            for name in os.listdir(os.path.join(src, folder)):
                text = read(os.path.join(src, folder, name))
                for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', text, re.S):
                    macros[m.group(1)] = m.group(2).strip()
    for folder in sorted(os.listdir(src)):
        version = re.search(r"-v(\d+)(?:-|$)", folder)
        if version and int(version.group(1)) > MAX_API:
            continue
        for name in sorted(os.listdir(os.path.join(src, folder))):
            path = os.path.join(src, folder, name)
            out = os.path.join(dst, folder, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            text = read(path)
            for key, value in macros.items():
                text = text.replace("@macro/" + key, value)
            if folder.startswith("values"):
                text = rewrite_values(text, known_attrs)
            else:
                text = text.replace('"@id/', '"@+id/')
                text = drop_unknown_xml_attrs(text, known_attrs)
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def rewrite_values(text, known_attrs):
    text = re.sub(r'<macro\s+name="[^"]+"\s*>.*?</macro>', "", text, flags=re.S)
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>',
                  text)

    def styleable(match):
        body = match.group(0)

        def attr(m):
            attrs = m.group(1)
            name = re.search(r'name="android:(\w+)"', attrs)
            if not name:
                return m.group(0)
            name = name.group(1)
            if name in known_attrs:
                return f'<attr name="android:{name}"/>'
            local = "android_" + name
            fmt = re.search(r'format="([^"]*)"', attrs)
            MISSING_ATTRS[local] = (fmt and fmt.group(1)) or MISSING_ATTRS.get(local) or "float"
            return f'<attr name="{local}"/>'

        body = re.sub(r'<attr\b([^>]*?)(?:/>|>.*?</attr>)', attr, body, flags=re.S)
        return body

    text = re.sub(r"<declare-styleable\b.*?</declare-styleable>", styleable, text, flags=re.S)

    def item(m):
        return "" if m.group(1) not in known_attrs else m.group(0)

    text = re.sub(r'<item\s+name="android:(\w+)"[^>]*?(?:/>|>.*?</item>)', item, text, flags=re.S)
    return text


def drop_unknown_xml_attrs(text, known_attrs):
    def attr(m):
        return m.group(0) if m.group(1) in known_attrs else ""

    return re.sub(r'\s+android:(\w+)="[^"]*"', attr, text)


def add_missing_attrs(res_root, app_res):
    if not MISSING_ATTRS:
        return
    lines = [f'  <attr name="{name}" format="{fmt}"/>' for name, fmt in sorted(MISSING_ATTRS.items())]
    with open(os.path.join(app_res, "values", "missing_android_attrs.xml"), "w") as f:
        f.write("<resources>\n" + "\n".join(lines) + "\n</resources>\n")


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def read_r_java(path):
    entries = {}
    kind = None
    for line in read(path).splitlines():
        m = re.search(r"public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"public static (?:final )?int (\w+) = (0x[0-9a-fA-F]+);", line)
        if m and kind:
            entries[(kind, m.group(1))] = int(m.group(2), 16)
    return entries


def defined_resources(res):
    """(type, name as R.java writes it) -> resource name, for every resource of the app's res."""
    names = {}
    for folder in os.listdir(res):
        kind = folder.split("-")[0]
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            if kind == "values":
                if name == "public.xml":
                    continue
                text = read(path)
                for m in re.finditer(r'<(\w[\w-]*)\s+(?:type="(\w+)"\s+)?name="([^"]+)"', text):
                    tag, typ, rname = m.groups()
                    if tag == "item" and typ:
                        names[(typ, rname.replace(".", "_"))] = rname
                    elif tag in ("string", "color", "dimen", "bool", "integer", "plurals", "style", "attr",
                                 "array", "string-array", "integer-array", "declare-styleable", "drawable"):
                        typ = {"string-array": "array", "integer-array": "array",
                               "declare-styleable": "styleable"}.get(tag, tag)
                        names[(typ, rname.replace(".", "_"))] = rname
            else:
                base = os.path.splitext(name.replace(".9.png", ".png"))[0]
                names[(kind, base)] = base
                if name.endswith(".xml"):
                    for m in re.finditer(r'"@\+id/(\w+)"', read(path)):
                        names[("id", m.group(1))] = m.group(1)
    return names


def write_public_xml(given, app_names, path):
    lines = []
    for (kind, name), value in sorted(given.items(), key=lambda e: e[1]):
        if (kind, name) not in app_names:
            continue
        lines.append(f'  <public type="{kind}" name="{app_names[(kind, name)]}" id="0x{value:08x}"/>')
        if kind == "id":
            lines.append(f'  <item type="id" name="{name}"/>')
    with open(path, "w") as f:
        f.write("<resources>\n" + "\n".join(lines) + "\n</resources>\n")


def read_r_txt(path):
    table = {}
    for line in read(path).splitlines():
        parts = line.split(" ", 3)
        if parts[0] == "int[]":
            table[(parts[1], parts[2])] = parts[3]
        else:
            table[(parts[1], parts[2])] = parts[3]
    return table


def check_ids(given, table, app_names):
    problems = []
    for key in sorted(app_names):
        if key[0] == "styleable" or key[0] == "attr":
            continue
        if key not in table:
            continue
        if key not in given:
            problems.append(f"R.java lacks {key[0]}/{key[1]} ({table[key]})")
        elif int(table[key], 16) != given[key]:
            problems.append(f"{key[0]}/{key[1]}: aapt gave {table[key]}, R.java has 0x{given[key]:08x}")
    if problems:
        sys.exit("resource ids differ from R.java:\n  " + "\n  ".join(problems))


def write_library_r(aars, table, out_root):
    shutil.rmtree(out_root, ignore_errors=True)
    done = set()
    for _, path in aars:
        r_txt = os.path.join(path, "R.txt")
        manifest = os.path.join(path, "AndroidManifest.xml")
        if not os.path.isfile(r_txt) or not os.path.isfile(manifest):
            continue
        package = re.search(r'package="([^"]+)"', read(manifest)).group(1)
        if package in done or package == PACKAGE:
            continue
        done.add(package)
        kinds = {}
        for line in read(r_txt).splitlines():
            parts = line.split(" ", 3)
            if len(parts) < 4 or (parts[1], parts[2]) not in table:
                continue
            java_type = "int[]" if parts[0] == "int[]" else "int"
            kinds.setdefault(parts[1], []).append((java_type, parts[2], table[(parts[1], parts[2])]))
        body = [f"package {package};", "", "public final class R {", "  private R() {}"]
        for kind in sorted(kinds):
            body.append(f"  public static final class {kind} {{")
            for java_type, name, value in kinds[kind]:
                if java_type == "int[]":
                    value = "new int[] " + value
                body.append(f"    public static {java_type} {name} = {value};")
            body.append("  }")
        body.append("}")
        folder = os.path.join(out_root, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w") as f:
            f.write("\n".join(body) + "\n")


if __name__ == "__main__":
    main()
