/*
 * Rewrites a loaded class with Javassist so that chosen methods first offer each call to
 * zenmefen.runtime.ConnectorRegistry. It writes the helper classes and, unless told not to, the
 * changed class into the temp directory. transformBean drives one pass through transformBeanImpl:
 * the class is loaded from the shared ClassPool, methods are picked and numbered by their index,
 * and a callback class is built whose dispatch calls a method by that number. A public field class
 * then gets one signature string and one ZenmefenMethod per method, a guard is inserted at the
 * start of each chosen method, and finish writes the result. The chosen methods, their ids, the
 * queued inner classes and the current CtClass are instance state reset at the start of each pass.
 * The counter theID gives each pass fresh helper class names.
 */
package zenmefen.runtime.cache;

import gnu.regexp.RE;

import zenmefen.options.Options;
import zenmefen.util.RegexpMatcher;
import zenmefen.util.generators.ClassGenerator;
import zenmefen.util.generators.JavaGenerator;
import zenmefen.util.generators.MethodGenerator;
import zenmefen.util.generators.VariableGenerator;
import zenmefen.util.javacompiler.JavaCompiler;
import zenmefen.util.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.Modifier;

public class RuntimeBeanTransformerJavassist {
    
    /**
     * Names of methods to skip, set per pass; matched by exact simple name, so one entry skips
     * every overload of that name.
     */
    private Vector excludedmethods = null; 
    /**
     * Names of the methods chosen in the last pass, in declared order; an overloaded name appears
     * once per chosen overload.
     */
    private Vector adaptedmethods = new Vector();
    /**
     * ClassGenerator objects queued by addInnerClass and emitted by generateInnerClasses.
     */
    private Vector innerClasses = new Vector();
    private String packageName = "";
    /**
     * Maps each chosen CtMethod to its index in getDeclaredMethods; this table, not
     * adaptedmethods, drives field, callback and guard generation. Hashtable iteration order is
     * unspecified, but every id is distinct, so the order in which fields and branches are
     * produced does not matter.
     */
    private Hashtable methodIds = new Hashtable();
    /**
     * Static, so setClassPool replaces the pool for every instance; all generated classes are
     * created in it.
     */
    private static ClassPool classPool=ClassPool.getDefault(); 
    /**
     * The class being rewritten in the current pass.
     */
    private CtClass decompiledClass = null;
    private CtClass fieldClass = null;
    /**
     * Optional method-name pattern; null selects every eligible method.
     */
    private String selectedMethod = null;

    
    private Vector methodsToTransform = new Vector();
    
    public void methodsToTransform(Vector methods) {
        this.methodsToTransform = methods;
    }
    
    public void setClassPool(ClassPool pool) {
        classPool = pool;
    }
    
    public CtClass getDecompiledClass() {
        return decompiledClass;
    }
    
    public String getPackageName() {
        return packageName;
    }
    
    public CtClass getFieldClass() {
        return fieldClass;
    }
    
    /**
     * With class a.B and theID 1 this gives a.B$FIELDS1; theID is bumped at the start of each
     * pass, so each pass names a new class.
     */
    protected String getFieldClassName(CtClass mainClass) {
        return mainClass.getName()+"$FIELDS"+this.theID;
    }
  
    /**
     * Returns an empty array both when no class is loaded yet and when toBytecode fails, the
     * failure being logged rather than thrown. Javassist freezes a class once toBytecode runs, so
     * a later change to it needs defrost.
     */
    public byte[] getDecompiledClassBytecode() {
        try {
            if(this.getDecompiledClass() == null) {
                return new byte[0];
            } else {
                return this.getDecompiledClass().toBytecode();
            }
        } catch(Exception ex) {
            Logger.getInstance().showError(ex);
        }
        return new byte[0];
    }
    
    /**
     * Makes the class public so its static fields can be read from the rewritten class.
     */
    protected void initFieldClass(CtClass main) {
        fieldClass=classPool.makeClass(this.getFieldClassName(main));
        int mod = fieldClass.getModifiers();
        mod = Modifier.setPublic(mod);
        fieldClass.setModifiers(mod);
    }
    
    protected String accessField(String name) {
        // The '#' separator is Javassist's source syntax for a static member of a named class,
        // e.g. "a.B$FIELDS1#_Zenmefen_ZenmefenMethod4". It is only meaningful in code given to
        // Javassist's compiler.
        return this.getFieldClass().getName()+"#"+name;
    }
    
    /**
     * stopPruning keeps the class whole after toBytecode, and defrost undoes the freeze that
     * toBytecode applies, so the class can still be changed in the pool.
     */
    protected void generateFieldClass(File file) throws Exception {
        FileOutputStream stream = new FileOutputStream(file);
        this.getFieldClass().stopPruning(true);
        stream.write(this.getFieldClass().toBytecode());
        stream.close();
        this.getFieldClass().defrost();
    }
    
    /**
     * Returns false without changes when the class cannot be loaded, is an interface, or yields no
     * method to adapt. Returns true once the helper classes are written and every chosen method
     * has its guard; the main class file is only written later by finish.
     */
    private boolean transformBeanImpl(String classname, Vector theexcludedmethods) throws Exception {
        // theID starts at 0, so the first pass uses 1; the value names both helper classes of this
        // pass.
        theID++;

        // Points the output directory at the temp directory, so the mkdirs below prepares the
        // folder that finish, the field class and the inner classes write into.
        Options.setOutputDir(Options.getTempDir().getPath());
        
        // Per-pass state is reset so nothing from a previously transformed class leaks into this
        // one.
        adaptedmethods = new Vector();
        this.innerClasses = new Vector();
        methodIds = new Hashtable();
        excludedmethods = theexcludedmethods;
        Logger.getInstance().showOutput("Processing: "+ classname );
        
        String classFileName=classname.replace('.', '/');
        File classFile = new File(Options.getOutputDir() + File.separator+classFileName+".class");
        
        try {
            // Any Throwable, including a class missing from the pool, is logged with the JVM class
            // path and ends the pass with false.
            decompiledClass = classPool.get(classname); 
            decompiledClass.stopPruning(true);
        } catch(Throwable ex) {
            Logger.getInstance().showError("Failed loading class: "+classname);
            Logger.getInstance().showError(ex.getMessage());
            Logger.getInstance().showError("Current Classpath: "+System.getProperty("java.class.path"));
            return false;
        } 

        // Interfaces are not rewritten; this return comes before the debug writer is opened, so
        // nothing needs closing.
        if(decompiledClass.isInterface()) {
            return false;
        }
        new File(classFile.getParent()).mkdirs();
        
        // defrost lets a class that an earlier toBytecode froze in this pool be changed again.
        decompiledClass.stopPruning(true);
        decompiledClass.defrost();
        
        CtMethod[] methods = this.getDecompiledClass().getDeclaredMethods();
        this.packageName = this.getDecompiledClass().getPackageName();

        // Must run before any field is generated, since addField and accessField both go through
        // getFieldClass.
        this.initFieldClass(this.getDecompiledClass());
        // For a.B with theID 1 this is <temp>/a/B$FIELDS1.class, in the same folder made for the
        // main class above.
        File fieldClassFile = new File(Options.getTempDir() + File.separator+this.getFieldClass().getName().replace('.', '/')+".class");
        
        // When debug output is on, generated field declarations and inserted guard code are copied
        // to <temp>/a/B.java.bak for class a.B.
        if(Options.showDebugOutput()) {
            this.debugWriter=new FileWriter(Options.getTempDir() + File.separator+classFileName+".java.bak");
        }
        
        // A method is chosen when its name has no '$', it is not excluded, it has a body (not
        // abstract or native), it is public or Options.transformAllMethods is on, and
        // selectedMethod is null or matches. Both the pattern and the method name pass through
        // makeGNUReg before matching.
        for(int j=0;j<methods.length;j++) {
            if(methods[j].getName().indexOf('$') ==-1) {
                if(this.isExcluded(methods[j])) {
                    Logger.getInstance().showOutput("Skipping excluded method: "+ methods[j].getName());
                } else {
                    if (!Modifier.isAbstract(methods[j].getModifiers()) && !Modifier.isNative(methods[j].getModifiers()))
                    {
                        if(Modifier.isPublic(methods[j].getModifiers())) {
                            if(this.selectedMethod == null ||
                                new RE(RegexpMatcher.makeGNUReg(this.selectedMethod)).isMatch(RegexpMatcher.makeGNUReg(methods[j].getName()))) {
                                Logger.getInstance().showOutput("Adapting public method: "+ methods[j].getName());
                                // The method's index in the declared-methods array becomes its id.
                                // The same number names the fields _Zenmefen_ZenmefenMethod<id> and
                                // _Zenmefen_ZenmefenMethod<id>ID, labels the dispatch branch and is
                                // passed to adaptMethod. For example, the method at index 4 uses
                                // _Zenmefen_ZenmefenMethod4, so all four places must read it from this
                                // table.
                                methodIds.put(methods[j], new Integer(j));
                                adaptedmethods.add(methods[j].getName());
                            }
                        } else {
                            if(Options.transformAllMethods()) {
                                if(this.selectedMethod == null || 
                                    new RE(RegexpMatcher.makeGNUReg(this.selectedMethod)).isMatch(RegexpMatcher.makeGNUReg(methods[j].getName()))) {
                                    Logger.getInstance().showOutput("Adapting non-public method: "+ methods[j].getName());
                                    methodIds.put(methods[j], new Integer(j));
                                    adaptedmethods.add(methods[j].getName());
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // With nothing chosen no helper class is built; the debug writer is closed here because
        // the normal close further down is skipped.
        if(adaptedmethods.size()==0) {
            if(Options.showDebugOutput()) {
                this.debugWriter.close();
            }
            return false;
        }
        
        
        // Order matters: the callback class is queued, then written with the other inner classes.
        // Next the field class gets fields whose initialisers name the callback's INSTANCE, and is
        // written. Only then are guards inserted that read those fields through accessField.
        this.generateCallbackClasses();
        this.generateInnerClasses();
        this.generateAdaptedFields();
        this.generateFieldClass(fieldClassFile);
        this.adaptMethods();
        if(Options.showDebugOutput()) {
            this.debugWriter.flush();
            this.debugWriter.close();
        }
        

        return true;
    }
    
    
   public Vector getAdaptedMethods() {
        return adaptedmethods;
    }
    
    /**
     * True when the text contains '*', e.g. "get*"; no other wildcard character is checked.
     */
    protected static boolean isRegularExp(String text) {
        if(text.indexOf('*')!=-1) {
            return true;
        } 
        return false;
    }

    public static String makeGNUReg(String s) {
        return RegexpMatcher.makeGNUReg(s);
    }
    
    /**
     * Inserts the guard into every method in methodIds, passing the same id the field names were
     * built from.
     */
    protected void adaptMethods() throws Exception {
        Iterator i = this.methodIds.entrySet().iterator();
        while(i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            CtMethod method = (CtMethod)entry.getKey();
            Integer id = (Integer)entry.getValue();
            this.adaptMethod(method, id.intValue());
        }
    }
    
     /**
      * optimizeLoadTime picks between an if/else-if dispatch, built later directly in the pool,
      * and a switch dispatch compiled as Java source; both only queue the class for
      * generateInnerClasses.
      */
     protected void generateCallbackClasses() throws Exception {
         if(Options.optimizeLoadTime()) {
            this.generateCallbackClassJavassist(this.getDecompiledClass());
         } else {
            this.generateCallbackClass(this.getDecompiledClass());
         }
    }
     
    /**
     * For theID 1 this is CallbackClass1; generateInnerClass later renames the generator to
     * B$CallbackClass1 for class a.B, matching getCallbackClassFullname's a.B$CallbackClass1.
     */
    protected String getCallbackClass() {
        return "CallbackClass" + this.theID;
    }
    
    protected String getCallbackClassFullname() {
        return this.getDecompiledClass().getName() + "$" + this.getCallbackClass();
    }
    
    /**
     * Every method gets the same expression, the callback class's INSTANCE field, e.g.
     * a.B$CallbackClass1.INSTANCE.
     */
    protected String getCallbackObject(CtMethod method) {
        return this.getCallbackClassFullname() + ".INSTANCE";
    }
    
    /**
     * For each chosen method adds two public static final fields to the field class: the one
     * ending in ID holds the signature string, the other holds the ZenmefenMethod that the guard
     * passes to ConnectorRegistry.
     */
    protected void generateAdaptedFields() throws Exception {
        Iterator i = this.methodIds.entrySet().iterator();
        while(i.hasNext()) {
             Map.Entry entry = (Map.Entry)i.next();
            CtMethod method = (CtMethod)entry.getKey();
            Integer id = (Integer)entry.getValue();
            
            String zenmefenTrapField="public static final java.lang.String "+"_Zenmefen_ZenmefenMethod"+id.toString()+"ID = \"" + 
                this.getMethodString(method, this.getDecompiledClass()) + "\";";
            this.addField(zenmefenTrapField, this.getFieldClass());
            
            String callBackObject = this.getCallbackObject(method);
   
            String zenmefenMethodField="public static final zenmefen.runtime.ZenmefenMethod "+"_Zenmefen_ZenmefenMethod"+id.toString()+" ";
            // For public int foo(int) at id 4 in a.B with theID 1 the initialiser reads new
            // zenmefen.runtime.ZenmefenMethod("int a.B.foo(int)", "", new Object[0], "foo" ,
            // "a.B", 4, a.B$CallbackClass1.INSTANCE, 1); where the final 1 is the public modifier
            // bit.
            zenmefenMethodField+=" = new zenmefen.runtime.ZenmefenMethod(\""
                + this.getMethodString(method, this.getDecompiledClass()) + "\", "
                + "\""
                + "\", new Object[0], "
                + "\"" 
                + method.getName()
                + "\" , \""
                + this.getDecompiledClass().getName()
                + "\", " 
                + id.toString() +", "+callBackObject + ", " 
                + method.getModifiers() + ");"
                + JavaGenerator.NEWLINE;
            this.addField(zenmefenMethodField, this.getFieldClass());
             
        }
    }

    /**
     * Full transform with no method pattern, writing the class file when done.
     */
    public boolean transformBean(String classname, Vector theexcludedmethods)
    {
        return this.transformBean(classname, theexcludedmethods, true, null);
    }
    
    public boolean transformBean(String classname, Vector theexcludedmethods, boolean finish, String selectedMethod)
    {
        boolean res;
        
        try {
            // Stored before the pass because transformBeanImpl reads it while choosing methods.
            this.selectedMethod = selectedMethod;
            res=this.transformBeanImpl(classname,theexcludedmethods);
        
            if(res == false) {
                return res;
            }

            String clname = classname.replace('.', '/');
            // Same folder the mkdirs in transformBeanImpl made, since the output directory was
            // pointed at the temp directory: <temp>/a/B.class for a.B.
            File classFile = new File(Options.getTempDir() + File.separator+clname+".class");

            if(finish) {
                this.finish(classFile);
            }
        } catch(Throwable ex) {
            Logger.getInstance().showError("Failed transformging class: "+classname);
            Logger.getInstance().showError(ex.getMessage());
            ex.printStackTrace();
            try {
                if(Options.showDebugOutput()) {
                    this.debugWriter.flush();
                    this.debugWriter.close();
                }
            } catch(Exception e) {
                
            }
            return false;
        } 
        
        return res;
    }
    
    /**
     * Unlike generateFieldClass this does not defrost, so the class stays frozen in the pool until
     * a later pass on it calls defrost.
     */
    protected void finish(File f) throws Exception {
        FileOutputStream stream = new FileOutputStream(f);
        this.getDecompiledClass().stopPruning(true);
        stream.write(this.getDecompiledClass().toBytecode());
        stream.close();
    }
    
    /**
     * Matching is by exact name, so an excluded name skips all of its overloads; excludedmethods
     * must not be null here.
     */
    protected boolean isExcluded(CtMethod aMethod) {
        // Methods named with the "_Zenmefen_" prefix are always skipped, so generated members are
        // never adapted again.
        if(excludedmethods.contains(aMethod.getName()) || aMethod.getName().startsWith("_Zenmefen_")) {
            return true;
        }
        return false;
    }

    /**
     * Relies on the writer that transformBeanImpl opens under the same option.
     */
    protected void doDebug(String code) throws Exception
    {
        if(Options.showDebugOutput()) {
            this.debugWriter.write(code);
        }
    }

    /**
     * Builds a queued class directly in the shared pool, used when optimizeLoadTime is on. A
     * generator with an empty return type is taken as a constructor. Of the variables, only one
     * named INSTANCE becomes a field: public static final, of the class's own type, initialised
     * with new. Interfaces are looked up in the pool and must be loadable there.
     */
    protected CtClass toJavassistInner(ClassGenerator classGen) throws Exception {
        // With an empty package the name gets no leading dot; generator B$CallbackClass1 in
        // package a gives a.B$CallbackClass1.
        String fullClassName = classGen.getPackageName()+"."+classGen.getName();
        if(classGen.getPackageName().equals("")) {
            fullClassName = classGen.getName();
        }
        CtClass innerClass = classPool.makeClass(fullClassName);
        // The no-argument constructor added first is the one byNew uses for the static INSTANCE
        // field.
        CtConstructor c = CtNewConstructor.defaultConstructor(innerClass);
        innerClass.addConstructor(c);
        
        Iterator i = classGen.getMethods();
        while(i.hasNext()) {
            MethodGenerator generator = (MethodGenerator)i.next();
            if(generator.getReturnType().equals("")) {
                 System.out.println(generator.toString());
                CtConstructor constructor = CtNewConstructor.make(generator.toString(), innerClass);
                innerClass.addConstructor(constructor);
            } else {
                CtMethod method = CtNewMethod.make(generator.toString(), innerClass);
                innerClass.addMethod(method);
            }
        }
        
        i = classGen.getVariables();
        while(i.hasNext()) {
            VariableGenerator variable = (VariableGenerator)i.next();
            if(variable.getName().equals("INSTANCE")) {
                CtField field = new CtField(innerClass, "INSTANCE", innerClass);
                int m = field.getModifiers();
                m = Modifier.setPublic(m);
                m |= Modifier.STATIC;
                m |= Modifier.FINAL;
                field.setModifiers(m);
                innerClass.addField(field, CtField.Initializer.byNew(innerClass));
            }
        }
        
        i = classGen.getInterfaces();
        while(i.hasNext()) {
            String ifaceName = (String)i.next();
            CtClass ifaceClass = classPool.get(ifaceName);
            innerClass.addInterface(ifaceClass);
        }
        
        return innerClass;
    }
    
    
    /**
     * Queues only; nothing is built until generateInnerClasses runs.
     */
    protected void addInnerClass(ClassGenerator classGen) throws Exception {
        this.innerClasses.add(classGen);
    }
    
 
    
    
    protected void generateInnerClasses() throws Exception {
        Iterator i = this.innerClasses.iterator();
        while(i.hasNext()) {
            ClassGenerator cg = (ClassGenerator)i.next();
            this.generateInnerClass(cg);
        }
    }
    
    /**
     * Writes a queued generator next to the main class as B$Name. Without optimizeLoadTime it
     * writes Java source and compiles it with the output directory ahead of the configured class
     * path, deleting the source when deleteTempFiles is on. With it, the class is built in the
     * pool, its bytes written, and it is then defrosted.
     */
    protected void generateInnerClass(ClassGenerator classGen) throws Exception {
        // On non-Windows systems the path given to the compiler has a backslash before '$'; the
        // file itself is always written and deleted through the unescaped name.
        String classFileName = Options.getOutputDir() +File.separator + this.getDecompiledClass().getName().replace('.','/')+"\\$"+classGen.getName();
        String classFileNameWithoutEscape = Options.getOutputDir() + File.separator + this.getDecompiledClass().getName().replace('.','/')+"$"+classGen.getName();
        if(Options.isWindows()) {
            classFileName = classFileNameWithoutEscape;
        }
        // For a.B and generator CallbackClass1 the class becomes B$CallbackClass1 in package a,
        // the name getCallbackClassFullname and the generated casts expect.
        String className = this.getDecompiledClass().getSimpleName()+"$"+classGen.getName();
        classGen.setName(className);
        classGen.setPackage(this.getDecompiledClass().getPackageName());
        classGen.setModifiers(0);
      
        // Java constructors must carry the class name, so each is renamed to the new one.
        Iterator j = classGen.getConstructors();
        while(j.hasNext()) {
            MethodGenerator gen = (MethodGenerator)j.next();
            gen.setName(className);
        }

        if(!Options.optimizeLoadTime()) {

            FileWriter writer = new FileWriter(classFileNameWithoutEscape+".java");
            writer.write(classGen.toString());
            writer.close();
            new JavaCompiler().compile(classFileName+".java", Options.getOutputDir() + Options.PATH_SEPARATOR + Options.getClassPath());
            if(Options.deleteTempFiles()) {
                (new File(classFileNameWithoutEscape+".java")).delete();
            }
        } else {

            CtClass inner = toJavassistInner(classGen);
            File classFile = new File(classFileNameWithoutEscape+".class");
            FileOutputStream stream = new FileOutputStream(classFile);
            inner.stopPruning(true);
            stream.write(inner.toBytecode());
            stream.close();
            inner.defrost();
        }
    }
    
    /**
     * Adds to the class being rewritten rather than to the field class.
     */
    protected void addField(String fields) throws Exception {
        this.addField(fields, this.getDecompiledClass());
    }
    
    /**
     * fields is a full Java field declaration, optionally with an initialiser, compiled by
     * Javassist against owner; it is also copied to the debug file.
     */
    protected void addField(String fields, CtClass owner) throws Exception {
        this.doDebug(fields);
        CtField field = CtField.make(fields, owner);
        owner.addField(field);
    }
    
   
    
    /**
     * Strips the package: a.b.C gives C, and a name with no dot is returned unchanged.
     */
    protected String getClassName(String name) {
        String res = name;
        int i = name.lastIndexOf(".");
        if(i!=-1) {
            res = name.substring(i+1);
        }
        return res;
    }
    
    /**
     * Builds, as Java source, a callback class whose dispatch(i, objectA, v) casts objectA to the
     * rewritten class and calls ConnectorRegistry.setThreadFlag. It then calls the method whose id
     * is i, with arguments unpacked from v. Primitive results are boxed, void calls break out and
     * return null, and an unknown id also returns null.
     */
    protected void generateCallbackClass(CtClass javaClass) throws Exception {
        String name = this.getCallbackClass();
        ClassGenerator callbackClass = new ClassGenerator(name, "");
        callbackClass.addModifier(java.lang.reflect.Modifier.PRIVATE);
        callbackClass.addModifier(java.lang.reflect.Modifier.STATIC);
        callbackClass.addInterface("zenmefen.runtime.ZenmeFenBeanCallback");
        MethodGenerator method = new MethodGenerator("dispatch", "Object");
        method.addModifier(java.lang.reflect.Modifier.PUBLIC);
        method.addException("java.lang.Exception");
        method.addVariable("int", "i");
        method.addVariable("java.lang.Object", "objectA");
        method.addVariable("java.lang.Object[]","v");
        // The class keeps one public static final INSTANCE of itself, which getCallbackObject
        // refers to.
        VariableGenerator instance = new VariableGenerator(this.getCallbackClassFullname(), "INSTANCE");
        instance.addModifier(java.lang.reflect.Modifier.PUBLIC);
        instance.addModifier(java.lang.reflect.Modifier.STATIC);
        instance.addModifier(java.lang.reflect.Modifier.FINAL);
        instance.setInitialiser("new "+this.getCallbackClassFullname()+"();");
        callbackClass.addVariable(instance);
        
        String code="";
        
        // For a.B this emits a.B object = (a.B) objectA; the cast runs even when the chosen method
        // is static, whose call then goes through the class name instead.
        code+=this.getSourceName(javaClass)+" object = (" + this.getSourceName(javaClass) + ") objectA;"+JavaGenerator.NEWLINE;
        code+="zenmefen.runtime.ConnectorRegistry.setThreadFlag();"+JavaGenerator.NEWLINE;
        code+="switch(i) {"+JavaGenerator.NEWLINE;
        code+=JavaGenerator.NEWLINE;
        
        String caseCode="";
        
        Iterator i = this.methodIds.entrySet().iterator();
        
        while(i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            CtMethod oldMethod = (CtMethod)entry.getKey();
            Integer id = (Integer)entry.getValue();
            // Each case body is wrapped in braces so every case can declare var0, var1 and so on
            // without clashing.
            caseCode+="case " + id.toString()+": " + "{"+JavaGenerator.NEWLINE;
            String runCode="";
            String endCode="";
           
            // A non-void call is returned, wrapped in new Wrapper(...) when primitive; endCode
            // closes that constructor's parenthesis after the call.
            if(oldMethod.getReturnType() != CtClass.voidType) {
                runCode+="return ";
                if(oldMethod.getReturnType().isPrimitive()) {
                    runCode+="new "+this.makePrimitiveObject(oldMethod.getReturnType())+"(";
                    endCode=")";
                }
            }
            
            boolean isStatic = Modifier.isStatic(oldMethod.getModifiers());
            if(isStatic) {
                runCode+=this.getDecompiledClass().getName()+"."+oldMethod.getName()+"(";
            } else {
                runCode+="object."+oldMethod.getName()+"(";
            }
            CtClass[] params = oldMethod.getParameterTypes();

            for(int j=0;j<params.length;j++) {
                String src = this.getSourceName(params[j]);
                if(params[j].isPrimitive()) {
                    // Primitive arguments arrive boxed; the type name plus Value() forms the
                    // unboxing call, e.g. int yields ((Integer) v[0]).intValue().
                    caseCode+=src+" var"+j+"= (("+this.makePrimitiveObject(params[j])+") v["+j+"])."+params[j].getName()+"Value();"+JavaGenerator.NEWLINE;
                } else {
                    caseCode+=src+" var"+j+"= ("+src+") v["+j+"];"+JavaGenerator.NEWLINE;
                }
                
                runCode+="var"+j;
                if(j<params.length-1) {
                    runCode+=", ";
                }
            }
            
            // For public int foo(int) at id 4 the case reads: case 4: { int var0= ((Integer)
            // v[0]).intValue(); return new Integer(object.foo(var0)); }
            runCode+=")"+endCode+";"+JavaGenerator.NEWLINE;
            
            caseCode+=runCode;
            // Only void calls need break; a non-void case has already returned.
            if(oldMethod.getReturnType() == CtClass.voidType) {
                caseCode+="break;"+JavaGenerator.NEWLINE;
            }
            caseCode+="}"+JavaGenerator.NEWLINE+JavaGenerator.NEWLINE;
        }
        
        code+=JavaGenerator.addTabsBeforeLines(caseCode);
        
        code+="}"+JavaGenerator.NEWLINE;
        code+="return null;"+JavaGenerator.NEWLINE;
        method.setImplementation(code);
        callbackClass.addMethod(method);
        
        // This extra INSTANCE goes into the field class, private and typed as the callback
        // interface; the ZenmefenMethod fields name the callback class's own INSTANCE instead.
        String thefield = "private static final zenmefen.runtime.ZenmeFenBeanCallback INSTANCE = new " + this.getCallbackClassFullname() + "();"+JavaGenerator.NEWLINE;
        this.addField(thefield, this.getFieldClass());
        
        this.addInnerClass(callbackClass);
    }

    /**
     * Same dispatch as generateCallbackClass, but as an if/else-if chain on i with one branch per
     * chosen method, for the path that builds classes directly in the pool. Each branch returns,
     * void ones with null, so an id with no branch reaches the final return null.
     */
    protected void generateCallbackClassJavassist(CtClass javaClass) throws Exception {
        String name = this.getCallbackClass();
        ClassGenerator callbackClass = new ClassGenerator(name, "");
        callbackClass.addModifier(java.lang.reflect.Modifier.PRIVATE);
        callbackClass.addModifier(java.lang.reflect.Modifier.STATIC);
        callbackClass.addInterface("zenmefen.runtime.ZenmeFenBeanCallback");
        MethodGenerator method = new MethodGenerator("dispatch", "Object");
        method.addModifier(java.lang.reflect.Modifier.PUBLIC);
        method.addException("java.lang.Exception");
        method.addVariable("int", "i");
        method.addVariable("java.lang.Object", "objectA");
        method.addVariable("java.lang.Object[]","v");
        VariableGenerator instance = new VariableGenerator(this.getCallbackClassFullname(), "INSTANCE");
        instance.addModifier(java.lang.reflect.Modifier.PUBLIC);
        instance.addModifier(java.lang.reflect.Modifier.STATIC);
        instance.addModifier(java.lang.reflect.Modifier.FINAL);
        instance.setInitialiser("new "+this.getCallbackClassFullname()+"();");
        callbackClass.addVariable(instance);
        
        String code="";
        
        code+=this.getSourceName(javaClass)+" object = (" + this.getSourceName(javaClass) + ") objectA;"+JavaGenerator.NEWLINE;
        code+="zenmefen.runtime.ConnectorRegistry.setThreadFlag();"+JavaGenerator.NEWLINE;
        
        // The first branch gets a plain if, each later one else if.
        boolean noElse = true;
        
        Iterator i = this.methodIds.entrySet().iterator();
        while(i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            CtMethod oldMethod = (CtMethod)entry.getKey();
            Integer id = (Integer)entry.getValue();
            if(noElse) {
                noElse = false;
                code+="if(i==" + id.toString()+")" + "{"+JavaGenerator.NEWLINE;
            } else {
                code+="else if(i==" + id.toString()+")" + "{"+JavaGenerator.NEWLINE;
            }
            
            String runCode="";
            String endCode="";
           
            if(oldMethod.getReturnType() != CtClass.voidType) {
                runCode+="return ";
                if(oldMethod.getReturnType().isPrimitive()) {
                    runCode+="new "+this.makePrimitiveObject(oldMethod.getReturnType())+"(";
                    endCode=")";
                }
            }
            
            boolean isStatic = Modifier.isStatic(oldMethod.getModifiers());
            if(isStatic) {
                runCode+=this.getDecompiledClass().getName()+"."+oldMethod.getName()+"(";
            } else {
                runCode+="object."+oldMethod.getName()+"(";
            }
            CtClass[] params = oldMethod.getParameterTypes();

            // The argument locals are declared inside the branch's braces, so var0, var1 and so on
            // repeat safely across branches.
            for(int j=0;j<params.length;j++) {
                String src = this.getSourceName(params[j]);
                if(params[j].isPrimitive()) {
                    code+=src+" var"+j+"= (("+this.makePrimitiveObject(params[j])+") v["+j+"])."+params[j].getName()+"Value();"+JavaGenerator.NEWLINE;
                } else {
                    code+=src+" var"+j+"= ("+src+") v["+j+"];"+JavaGenerator.NEWLINE;
                }
                
                runCode+="var"+j;
                if(j<params.length-1) {
                    runCode+=", ";
                }
            }
            
            runCode+=")"+endCode+";"+JavaGenerator.NEWLINE;
            
            code+=runCode;
            if(oldMethod.getReturnType() == CtClass.voidType) {
                code+="return null;"+JavaGenerator.NEWLINE;
            }
            code+="}"+JavaGenerator.NEWLINE+JavaGenerator.NEWLINE;
        }
            
        code+="return null;"+JavaGenerator.NEWLINE;
        method.setImplementation(code);
        callbackClass.addMethod(method);
        
        String thefield = "private static final zenmefen.runtime.ZenmeFenBeanCallback INSTANCE = new " + this.getCallbackClassFullname() + "();"+JavaGenerator.NEWLINE;
        this.addField(thefield, this.getFieldClass());
        
        this.addInnerClass(callbackClass);
    }
    
    
    
  
    
    /**
     * Inserts at the start of method a guard that uses Javassist's $0 (this) and $1..$n
     * (arguments). When ConnectorRegistry.isAdaptedAndThreadFlag accepts this method's
     * ZenmefenMethod field, the arguments are boxed into argsArray and stored on it, and the
     * receiver is set for instance methods. executeTrap is then called with the signature string
     * and its result returned, so the original body does not run. Otherwise releaseThreadFlag is
     * called and the original body runs.
     */
    public void adaptMethod(CtMethod method, int pos) throws Exception {
        
        String subCode;
        String subCode2;
        String code;
  
        // pos must be the id generateAdaptedFields used, or these names refer to fields the field
        // class does not have.
        String zenmefenMethodField = "_Zenmefen_ZenmefenMethod"+pos;
        String zenmefenTrapIdField = "_Zenmefen_ZenmefenMethod"+pos+"ID";
        
        CtClass[] params = method.getParameterTypes();
        
        StringBuffer argsArrayCreateCode = new StringBuffer("Object[] argsArray = new Object[");
        argsArrayCreateCode.append(params.length);
        argsArrayCreateCode.append("];");
            
        // $1 is the first argument, hence j+1; for foo(int x, String s) this emits
        // argsArray[0]=new Integer($1);argsArray[1]=$2;
        for(int j=0;j<params.length;j++) {
            this.getSourceName(params[j]);
            if(params[j].isPrimitive()) {
                argsArrayCreateCode.append("argsArray[");
                    argsArrayCreateCode.append(j);
                    argsArrayCreateCode.append("]=new ");
                    argsArrayCreateCode.append(this.makePrimitiveObject(params[j]));
                    argsArrayCreateCode.append("($");
                    argsArrayCreateCode.append(j+1);
                    argsArrayCreateCode.append(");");
            } else {
                argsArrayCreateCode.append("argsArray[");
                    argsArrayCreateCode.append(j);
                    argsArrayCreateCode.append("]=$");
                    argsArrayCreateCode.append(j+1);
                    argsArrayCreateCode.append(";");
            }
        }
        
        argsArrayCreateCode.append(JavaGenerator.NEWLINE);
        
        StringBuffer codeBuffer = new StringBuffer();
        codeBuffer.append("if(zenmefen.runtime.ConnectorRegistry#isAdaptedAndThreadFlag(");
        codeBuffer.append(this.accessField(zenmefenMethodField));
        codeBuffer.append(")) {");
        codeBuffer.append("try {");
        codeBuffer.append(JavaGenerator.NEWLINE);
        codeBuffer.append(argsArrayCreateCode.toString());
        codeBuffer.append(accessField(zenmefenMethodField));
        codeBuffer.append(".setArgumentsArray(argsArray);");
        codeBuffer.append(JavaGenerator.NEWLINE);
        
        code=codeBuffer.toString();
       
        String thisInstance = "$0";
        
        // Static methods have no $0, so executeTrap gets zenmefen.runtime.NULL#instance in its
        // place and setCalledObject is skipped.
        if(Modifier.isStatic(method.getModifiers())) {
            thisInstance = "zenmefen.runtime.NULL#instance";
        } else {
            code+=accessField(zenmefenMethodField)+".setCalledObject($0);"+JavaGenerator.NEWLINE;
        }
        
        subCode="";
        subCode2="";
        String returnCode="";
        // The trap result is cast to the return type, or for primitives to the wrapper and then
        // unboxed: an int method emits Integer res = (Integer) ...; return res.intValue(); while
        // void methods just return.
        if(method.getReturnType() != CtClass.voidType) {
            returnCode+="return ";
            if(method.getReturnType().isPrimitive()) {
                String type = this.makePrimitiveObject(method.getReturnType());
                subCode+=type+" res = "+"("+type+")";
                returnCode+="res."+method.getReturnType().getName()+"Value();";
            } else {
                String type = method.getReturnType().getName(); 
                subCode+=type+" res = "+" ("+type+") ";
                returnCode+=" res;";
            }
        } else {
            returnCode="return;"+JavaGenerator.NEWLINE;
        }
        code+=subCode;
        
        code+="zenmefen.runtime.ConnectorRegistry#executeTrap("+this.accessField(zenmefenTrapIdField)+", "+thisInstance+","+
            this.accessField(zenmefenMethodField)+")"+";"+JavaGenerator.NEWLINE;
        
        code+=returnCode;
        
        //getting exceptions;
        CtClass[] exceptions = method.getExceptionTypes();
        subCode="";
        subCode+="} catch(java.lang.Exception b) {"+JavaGenerator.NEWLINE;
        for(int i=0;i<exceptions.length;i++) {
            subCode+="\tif(b instanceof " + exceptions[i].getName() + ")";
            subCode+=" throw ("+exceptions[i].getName()+") b;"+JavaGenerator.NEWLINE;
           
        }
        subCode2="";
        subCode2+="\tzenmefen.options.Options#doDebugException(b);"+JavaGenerator.NEWLINE;
       
        code+=subCode+subCode2;
        code+="}}"+JavaGenerator.NEWLINE;
        // This else pairs with the outer if, so the flag is released only when the guard does not
        // take over.
        code+="else zenmefen.runtime.ConnectorRegistry#releaseThreadFlag();"+JavaGenerator.NEWLINE;

        this.doDebug(code);
        
        // insertBefore compiles the text with Javassist, which understands the # static member
        // syntax and the $ variables; a compile error throws, and transformBean then returns
        // false.
        method.insertBefore(code);
    }
   
    /**
     * Javassist names such as int, java.lang.String or java.lang.String[]; used both in signature
     * strings and in generated source.
     */
    public String getSignatureSourceName(CtClass aClass) {
        return aClass.getName();
    }
    
    protected String getSourceName(CtClass aClass) throws Exception {
        return this.getSignatureSourceName(aClass);
    }
    
    /**
     * Builds the signature text stored in the ID field and passed to ZenmefenMethod: public int
     * foo(int, java.lang.String) in a.B gives int a.B.foo(int, java.lang.String).
     */
    protected String getMethodString(CtMethod theMethod, CtClass javaClass, String newName) throws Exception {
        boolean fireMethod = false;
        
        // "_Zenmefen_fire" is 14 characters long. The prefix is cut off and the return type is
        // replaced by "onevent": "_Zenmefen_fireClick" on a.B with no parameters gives "onevent
        // a.B.Click()".
        if(newName.startsWith("_Zenmefen_fire")) {
            fireMethod = true;
            newName = newName.substring("_Zenmefen_fire".length());
        }
        
        String res = "";
        
        if(!fireMethod) {
            res+=this.getSignatureSourceName(theMethod.getReturnType());
        } else {
            res+="onevent";
        }
        res=res +" "+javaClass.getName()+"." +newName+"(";
        CtClass[] params = theMethod.getParameterTypes();
        for(int j=0;j<params.length;j++) {
            res+=this.getSignatureSourceName(params[j]);
            if(j<params.length-1) {
                res+=", ";
            }
        }
        
        res+=")";
        
       
        return res;
    }
    
    protected String getMethodString(CtMethod theMethod, CtClass javaClass) throws Exception {
        return this.getMethodString(theMethod, javaClass, theMethod.getName());
    }
    
    /**
     * Maps a primitive CtClass to its wrapper name for boxing and unboxing code. void is not
     * mapped, but every caller in this class either checks for void first or passes a parameter
     * type, so the fallback text is not reached from here.
     */
    public String makePrimitiveObject(CtClass aClass) {
        if(aClass==CtClass.booleanType)
            return "Boolean";
        if(aClass==CtClass.intType)
            return "Integer";
        if(aClass==CtClass.floatType)
            return "Float";
        if(aClass==CtClass.doubleType)
            return "Double";
        if(aClass==CtClass.charType)
            return "Character";
        if(aClass==CtClass.byteType)
            return "Byte";
        if(aClass==CtClass.shortType)
            return "Short";
        if(aClass==CtClass.longType)
            return "Long";
        
        return "Not recognized Primitive!!";
    }
    

    /**
     * Open only during a pass, and only when debug output is on.
     */
    private FileWriter debugWriter = null;
    /**
     * Per-instance pass counter, read by getFieldClassName and getCallbackClass.
     */
    private long theID = 0;
}
