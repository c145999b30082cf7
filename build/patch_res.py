"""Edits a copy of an AAR's res/ folder so that aapt v1 accepts it (shared/build-notes.md)."""
import os, re, shutil, sys

res = sys.argv[1]
for d in os.listdir(res):
    m = re.search(r"-v(\d+)", d)
    if m and int(m.group(1)) >= 30:
        shutil.rmtree(os.path.join(res, d))

def styleable(m):
    seen, out = set(), []
    for line in m.group(0).split("\n"):
        a = re.search(r'<attr\b[^>]*\bname="([^"]+)"', line)
        if a:
            if a.group(1) in seen:
                continue
            seen.add(a.group(1))
            if a.group(1).startswith("android:"):
                line = re.sub(r'\s+format="[^"]*"', "", line)
        out.append(line)
    return "\n".join(out)

for folder, _, files in os.walk(res):
    for f in files:
        if not f.endswith(".xml"):
            continue
        p = os.path.join(folder, f)
        s = open(p, encoding="utf-8").read()
        o = s
        s = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        s = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', s)
        s = re.sub(r"<macro\b.*?</macro>", "", s, flags=re.S)
        s = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", s)
        s = re.sub(r'\s+android:lStar="[^"]*"', "", s)
        s = re.sub(r"<declare-styleable\b.*?</declare-styleable>", styleable, s, flags=re.S)
        if os.path.basename(folder).startswith("layout"):
            s = s.replace('"@id/', '"@+id/')
        if s != o:
            open(p, "w", encoding="utf-8").write(s)
