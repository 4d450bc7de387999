"""Maintenance tool (run by hand after changing dependencies, not part of the build):
resolves Maven's problems with Google's AAR POMs and writes pins into pom.xml.
 - version ranges like [1.7.1] that conflict -> pin the highest version (dependencyManagement)
 - AAR deps referenced without <type>aar</type> (so Maven looks for a .jar that doesn't exist)
   -> manage g:a:jar as system scope on build/empty.jar, and add g:a:aar as a direct dependency
 - align versions within families (ALIGN groups) to the highest resolved."""
import re, subprocess, sys, json, os
from functools import cmp_to_key
ALIGN = ['androidx.lifecycle','androidx.activity','androidx.fragment','androidx.savedstate','androidx.room','androidx.work','androidx.appcompat','androidx.navigation','androidx.compose.ui','androidx.compose.runtime','androidx.compose.foundation','androidx.compose.animation']
FIXED = {'org.robolectric:nativeruntime-dist-compat', 'androidx.sqlite:sqlite', 'androidx.sqlite:sqlite-framework', 'androidx.sqlite:sqlite-android', 'androidx.sqlite:sqlite-framework-android'}
PREFER = {'androidx.lifecycle':'2.8.7'}
def vkey(v): return [int(x) if x.isdigit() else x for x in re.split(r'[.-]', v)]
def cmpv(a,b):
    for x,y in zip(vkey(a),vkey(b)):
        if x==y: continue
        if type(x)!=type(y): return -1 if isinstance(x,str) else 1
        return -1 if x<y else 1
    return len(vkey(a))-len(vkey(b))
def vmax(vs): return sorted(vs,key=cmp_to_key(cmpv))[-1]
st = json.load(open('build/aar-pins.json')) if os.path.exists('build/aar-pins.json') else {'pins':{}, 'sys':[], 'direct':[]}
def write():
    json.dump(st, open('build/aar-pins.json','w'), indent=1, sort_keys=True)
    p=open('pom.xml').read(); s=''
    for ga,v in sorted(st['pins'].items()):
        g,a=ga.split(':')
        s+=f'      <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>aar</type></dependency>\n'
        if ga not in st['sys']:
            s+=f'      <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></dependency>\n'
    for ga in sorted(st['sys']):
        g,a=ga.split(':'); v=st['pins'].get(ga,'0')
        s+=f'      <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><scope>system</scope><systemPath>${{project.basedir}}/build/empty.jar</systemPath></dependency>\n'
    p=re.sub(r'<!--PINS-BEGIN-->.*<!--PINS-END-->','<!--PINS-BEGIN-->\n'+s+'      <!--PINS-END-->',p,flags=re.S)
    d=''.join(f'    <dependency><groupId>{ga.split(":")[0]}</groupId><artifactId>{ga.split(":")[1]}</artifactId><type>aar</type></dependency>\n' for ga in sorted(st['direct']))
    p=re.sub(r'<!--AARS-BEGIN-->.*<!--AARS-END-->','<!--AARS-BEGIN-->\n'+d+'    <!--AARS-END-->',p,flags=re.S)
    open('pom.xml','w').write(p)
write()
for it in range(80):
    r=subprocess.run(['mvn','-B','-q','-U' if it==0 else '-B','dependency:list','-DoutputFile=target/list.txt','-DoutputScope=false'],capture_output=True,text=True)
    out=r.stdout+r.stderr; changed=False
    if r.returncode==0:
        # family alignment
        fam={}
        for line in open('target/list.txt'):
            parts=line.strip().split(':')
            if len(parts)>=4 and parts[0] in ALIGN:
                fam.setdefault(parts[0],[]).append((parts[1],parts[3]))
        for g,lst in fam.items():
            mx=PREFER.get(g) or vmax([v for a,v in lst])
            for a,v in lst:
                if v!=mx and st['pins'].get(g+':'+a)!=mx:
                    st['pins'][g+':'+a]=mx; changed=True; print('align',g,a,v,'->',mx)
        # Gradle-like 'highest version wins' over every POM in the resolved graph
        resolved={}
        for line in open('target/list.txt'):
            parts=line.strip().split(':')
            if len(parts)>=5: resolved[parts[0]+':'+parts[1]]=parts[3]
        refs={}
        import xml.etree.ElementTree as ET
        for ga,v in resolved.items():
            g,a=ga.split(':')
            pom=os.path.expanduser(f"~/.m2/repository/{g.replace('.','/')}/{a}/{v}/{a}-{v}.pom")
            if not os.path.exists(pom): continue
            try: root=ET.parse(pom).getroot()
            except Exception: continue
            ns={'m':'http://maven.apache.org/POM/4.0.0'}
            for d in root.findall('m:dependencies/m:dependency',ns):
                dg=d.findtext('m:groupId',namespaces=ns); da=d.findtext('m:artifactId',namespaces=ns); dv=d.findtext('m:version',namespaces=ns)
                if dv and '$' not in dv: refs.setdefault(dg+':'+da,[]).append(dv.strip('[]').split(',')[-1])
        for ga,v in resolved.items():
            if ga.split(':')[0] in PREFER or ga in FIXED: continue
            mx=vmax(refs.get(ga,[])+[v])
            if mx!=v and st['pins'].get(ga)!=mx:
                st['pins'][ga]=mx; changed=True; print('highest',ga,v,'->',mx)
        if not changed: print('OK after',it); break
        write(); continue
    m=re.search(r'Could not resolve version conflict among \[(.*?)\] ->',out)
    if m:
        vers={}
        for chain in m.group(1).split(', '):
            g,a,t,v=chain.split(' -> ')[-1].split(':')
            vers.setdefault(g+':'+a,[]).append(v.strip('[]').split(',')[-1])
        for ga,vs in vers.items():
            best=vmax(vs+([st['pins'][ga]] if ga in st['pins'] else []))
            if st['pins'].get(ga)!=best: st['pins'][ga]=best; changed=True; print('pin',ga,best)
    m2=re.search(r'could not be resolved: (.*?) ->',out) or re.search(r'Could not find artifact (\S+)',out)
    if m2:
        for item in m2.group(1).split(', '):
            item=item.split(' ')[0].rstrip(':')
            g,a,t,v=item.split(':')[:4]
            ga=g+':'+a
            pom=os.path.expanduser(f"~/.m2/repository/{g.replace('.','/')}/{a}/{v}/{a}-{v}.pom")
            isaar=os.path.exists(pom) and '<packaging>aar</packaging>' in open(pom).read()
            if t=='jar' and not isaar and ga in st['sys']:
                st['sys'].remove(ga); st['direct'].remove(ga) if ga in st['direct'] else None; changed=True; print('unsys',ga)
            if t=='jar' and isaar and ga not in st['sys']:
                st['sys'].append(ga); changed=True; print('sys',ga)
                if ga not in st['direct']: st['direct'].append(ga)
                if ga not in st['pins']: st['pins'][ga]=v
    if not changed: print(out[-3000:]); sys.exit(1)
    write()
