/*
 * Compile-time rewriter for methods marked with GetRedisCache or DelRedisCache, working directly
 * on javac's syntax trees. For each marked method it replaces the body with code that fetches a
 * RedisCacheManager from BeanContainer, builds a RedisCacheParam, and calls its setters for the
 * operation, any non-default annotation members and the key. It then passes the original body as a
 * lambda to execute. Get and delete share visitMethodDef0 and setKey and differ only in which
 * setCacheParam overload fills in the setters.
 */
package shz.redis;

import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

import shz.ast.BaseAnnotationProcessor;
import shz.ast.KeyHelp;
import shz.core.NullHelp;
import shz.core.ToSet;

public final class RedisCacheAnnotationProcessor extends BaseAnnotationProcessor {

    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // Rounds that reported errors, and the final round, only print a note and change nothing.
        if (roundEnv.errorRaised()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "LocalCacheAnnotationProcessor:errorRaised");
        } else if (roundEnv.processingOver()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "LocalCacheAnnotationProcessor:processingOver");
        } else {
            Set<? extends Element> getCacheElements = roundEnv.getElementsAnnotatedWith(GetRedisCache.class);
            for (Element element : getCacheElements) {
                GetRedisCache getCache = element.getAnnotation(GetRedisCache.class);
                // For a method element the tree is its declaration. Its body is not walked, so
                // methods of classes declared in it are left alone.
                javacTrees.getTree(element).accept(new TreeTranslator() {

                    @Override
                    public void visitMethodDef(JCTree.JCMethodDecl jcMethodDecl) {
                        visitMethodDef0(jcMethodDecl, statements -> setCacheParam(getCache, statements, jcMethodDecl));
                        // TreeTranslator puts result in place of the visited node; handing back
                        // the same, now changed, declaration keeps it in the tree.
                        result = jcMethodDecl;
                    }
                });
            }

            Set<? extends Element> delCacheElements = roundEnv.getElementsAnnotatedWith(DelRedisCache.class);
            for (Element element : delCacheElements) {
                DelRedisCache delCache = element.getAnnotation(DelRedisCache.class);
                javacTrees.getTree(element).accept(new TreeTranslator() {

                    @Override
                    public void visitMethodDef(JCTree.JCMethodDecl jcMethodDecl) {
                        visitMethodDef0(jcMethodDecl, statements -> setCacheParam(delCache, statements, jcMethodDecl));
                        result = jcMethodDecl;
                    }
                });
            }
        }
        // Returning false leaves the annotations unclaimed for other processors.
        return false;
    }

    // 将原方法体包装为 redisCacheManager$_.execute(cacheParam$_, lambda) 调用
    private void visitMethodDef0(JCTree.JCMethodDecl jcMethodDecl, Consumer<ListBuffer<JCTree.JCStatement>> setCacheParam) {
        // Generated nodes take the method's position, so errors in them are reported at the
        // method.
        treeMaker.pos = jcMethodDecl.pos;
        var statements = new ListBuffer<JCTree.JCStatement>();
        statements.append(methodHelp.varDef(Flags.PARAMETER, "redisCacheManager$_", "shz.redis.RedisCacheManager", methodHelp.apply("shz.spring.BeanContainer.get", new String[]{"shz.redis.RedisCacheManager.class"})));
        statements.append(methodHelp.varDef(Flags.PARAMETER, "cacheParam$_", "shz.redis.RedisCacheParam", methodHelp.newClass("shz.redis.RedisCacheParam", List.nil())));
        // The setter calls follow the two locals they refer to and come before the execute call.
        setCacheParam.accept(statements);
        // The return type is matched by its printed name. A void method gets a lambda with one
        // Void parameter, with the call as a plain statement; any other method gets a no-argument
        // lambda whose result is returned. E.g. int f(int a) { return a + 1; } becomes the two
        // locals, the setters, then return redisCacheManager$_.execute(cacheParam$_, () -> {
        // return a + 1; }); the original return statements now leave the lambda.
        if ("void".equals(jcMethodDecl.restype.type.toString())) {
            statements.append(treeMaker.Exec(methodHelp.apply("redisCacheManager$_.execute", List.of(methodHelp.ident("cacheParam$_"), treeMaker.Lambda(List.of(methodHelp.varDef(Flags.LAMBDA_METHOD, "unused$_", "Void", null)), jcMethodDecl.body)))));
        } else {
            statements.append(treeMaker.Return(methodHelp.apply("redisCacheManager$_.execute", List.of(methodHelp.ident("cacheParam$_"), treeMaker.Lambda(List.nil(), jcMethodDecl.body)))));
        }
        // The new block keeps the flags of the original body.
        jcMethodDecl.body = treeMaker.Block(jcMethodDecl.body.flags, statements.toList());
    }

    private void setCacheParam(GetRedisCache getCache, ListBuffer<JCTree.JCStatement> statements, JCTree.JCMethodDecl jcMethodDecl) {
        // The operation is set unconditionally, even when it is the default GET.
        statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setOperate", new String[]{"shz.redis.GetJco." + getCache.operate().name()})));
        // A zero or negative time emits no setTime call.
        if (getCache.time() > 0) {
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setTime", List.of(treeMaker.Literal(TypeTag.LONG, getCache.time())))));
        }
        if (getCache.unit() != TimeUnit.MILLISECONDS) {
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setUnit", new String[]{"java.util.concurrent.TimeUnit." + getCache.unit().name()})));
        }
        // Each setter from here on is emitted only for a non-default value: timeoutMillis 5000
        // gives setTimeoutMillis(5000L), while 2000 or 0 gives nothing.
        if (getCache.timeoutMillis() > 0 && getCache.timeoutMillis() != 2_000L) {
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setTimeoutMillis", List.of(treeMaker.Literal(TypeTag.LONG, getCache.timeoutMillis())))));
        }
        if (getCache.nullKeySeconds() > 0 && getCache.nullKeySeconds() != 2 * 60) {
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setNullKeySeconds", List.of(treeMaker.Literal(TypeTag.INT, getCache.nullKeySeconds())))));
        }
        if (getCache.ttlRefreshMillis() > 0) {
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setTtlRefreshMillis", List.of(treeMaker.Literal(TypeTag.LONG, getCache.ttlRefreshMillis())))));
        }
        // db must be 0 or more to be set; the default -1 emits nothing.
        if (getCache.db() > -1) {
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setDb", List.of(treeMaker.Literal(TypeTag.INT, getCache.db())))));
        }
        setKey(getCache.value(), statements, jcMethodDecl);
    }

    private void setKey(String key, ListBuffer<JCTree.JCStatement> statements, JCTree.JCMethodDecl jcMethodDecl) {
        // The key expression is joined from the annotation's value literal followed by what
        // KeyHelp.keys takes from the parameters for shz.core.cache.CacheKey and its value member.
        statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setKey", List.of(KeyHelp.joinKey(methodHelp, KeyHelp.keys(methodHelp, jcMethodDecl.params, ListBuffer.of(treeMaker.Literal(key)), "shz.core.cache.CacheKey", "value"))))));
        var keys = new ListBuffer<JCTree.JCExpression>();
        KeyHelp.keys(methodHelp, jcMethodDecl.params, keys, "shz.redis.HashKey", "keys");
        // A hash key is set only when some parameter is selected for shz.redis.HashKey.
        if (keys.size() > 0) {
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setHashKey", List.of(KeyHelp.joinKey(methodHelp, keys)))));
        }
    }

    private void setCacheParam(DelRedisCache delCache, ListBuffer<JCTree.JCStatement> statements, JCTree.JCMethodDecl jcMethodDecl) {
        statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setOperate", new String[]{"shz.redis.DelJco." + delCache.operate().name()})));
        // Each configured key becomes a string literal argument to one setKeys call; an empty
        // array emits no call.
        if (NullHelp.nonEmpty(delCache.keys())) {
            var array = new ListBuffer<JCTree.JCExpression>();
            for (String key : delCache.keys()) {
                array.append(treeMaker.Literal(key));
            }
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setKeys", array.toList())));
        }
        if (delCache.db() > -1) {
            statements.append(treeMaker.Exec(methodHelp.apply("cacheParam$_.setDb", List.of(treeMaker.Literal(TypeTag.INT, delCache.db())))));
        }
        // Delete reuses setKey, so the same value and parameters that form a cached read's key
        // form the deleted key.
        setKey(delCache.value(), statements, jcMethodDecl);
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        // Declares the two annotation types this processor handles.
        return ToSet.asSet(new String[]{GetRedisCache.class.getCanonicalName(), DelRedisCache.class.getCanonicalName()});
    }
}
