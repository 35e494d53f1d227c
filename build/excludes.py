#!/usr/bin/env python3
"""Writes the compiler's excludes in pom.xml from a list of paths (default: target/buildset/excluded.txt)."""
import re, sys
paths = [l.strip() for l in open(sys.argv[1] if len(sys.argv) > 1 else 'target/buildset/excluded.txt') if l.strip()]
pom = open('pom.xml').read()
body = ''.join(f'            <exclude>{p}</exclude>\n' for p in paths)
pom = re.sub(r'(<excludes>\n).*?(\s*</excludes>)', lambda m: m.group(1) + body.rstrip('\n') + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
