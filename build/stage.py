#!/usr/bin/env python3
"""Build step (initialize): copies src/main/java to target/staged-src, less the files and folders
named in build/kept-out.txt (one glob pattern a line, relative to src/main/java; text after '#' is the reason)."""
import os, sys, fnmatch, shutil
base = sys.argv[1] if len(sys.argv) > 1 else '.'
os.chdir(base)
pats = []
for line in open('build/kept-out.txt', encoding='utf-8'):
    p = line.split('#', 1)[0].strip()
    if p: pats.append(p)
def out(rel):
    for p in pats:
        if fnmatch.fnmatchcase(rel, p) or (p.endswith('/') and rel.startswith(p)): return True
    return False
dst = 'target/staged-src'
shutil.rmtree(dst, ignore_errors=True)
n = k = 0
for root, dirs, files in os.walk('src/main/java'):
    for f in files:
        rel = os.path.relpath(os.path.join(root, f), 'src/main/java')
        if out(rel): k += 1; continue
        os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
        shutil.copy2(os.path.join(root, f), os.path.join(dst, rel)); n += 1
print(f'stage: {n} files staged, {k} kept out')
