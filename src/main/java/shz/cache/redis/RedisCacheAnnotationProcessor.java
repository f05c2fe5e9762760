/*
 * Rewrites, at compile time, the body of each method carrying GetRedisCache or DelRedisCache, so
 * that the original body runs through RedisCacheManager.execute. process finds the annotated
 * methods and hands each to visitMethodDef0. That method builds a new statement list: fetch the
 * manager from BeanContainer, create a RedisCacheParam, let the matching setCacheParam overload
 * append setter calls taken from the annotation values, then call execute with the param and a
 * lambda holding the old body. Both overloads finish through setKey. The annotations have source
 * retention, so nothing of them remains after compilation except this rewrite.
 */
package shz.cache.redis;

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
import shz.cache.CacheHelp;
import shz.core.NullHelp;
import shz.core.ToSet;

/**
 * Redis 缓存注解处理器
 */
public final class RedisCacheAnnotationProcessor extends BaseAnnotationProcessor {

    @Override
    public boolean process(final Set<? extends TypeElement> annotations, final RoundEnvironment roundEnv) {
        // A round that follows an error, and the final round, only print a note and rewrite
        // nothing.
        if (roundEnv.errorRaised()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "LocalCacheAnnotationProcessor:errorRaised");
        } else if (roundEnv.processingOver()) {
            messager.printMessage(Diagnostic.Kind.NOTE, "LocalCacheAnnotationProcessor:processingOver");
        } else {
            // The annotation targets methods, so getTree yields the method declaration and accept
            // calls visitMethodDef on it directly.
            for (final Element element : roundEnv.getElementsAnnotatedWith(GetRedisCache.class)) {
                final GetRedisCache getCache = element.getAnnotation(GetRedisCache.class);
                javacTrees.getTree(element).accept(new TreeTranslator() {
                    @Override
                    public void visitMethodDef(final JCTree.JCMethodDecl jcMethodDecl) {
                        // super.visitMethodDef is not called, so lambdas or classes nested in the
                        // body are not visited. result stays the same node because the body is
                        // replaced in place.
                        visitMethodDef0(jcMethodDecl, l -> setCacheParam(getCache, l, jcMethodDecl));
                        result = jcMethodDecl;
                    }
                });
            }
            for (final Element element : roundEnv.getElementsAnnotatedWith(DelRedisCache.class)) {
                final DelRedisCache delCache = element.getAnnotation(DelRedisCache.class);
                javacTrees.getTree(element).accept(new TreeTranslator() {
                    @Override
                    public void visitMethodDef(final JCTree.JCMethodDecl jcMethodDecl) {
                        visitMethodDef0(jcMethodDecl, l -> setCacheParam(delCache, l, jcMethodDecl));
                        result = jcMethodDecl;
                    }
                });
            }
        }
        // Returning false leaves the annotations unclaimed, so other processors may also handle
        // them.
        return false;
    }

    /**
     * 执行缓存
     *
     * @param jcMethodDecl 方法定义
     * @param setCacheParam 设置缓存参数
     */
    private void visitMethodDef0(
            final JCTree.JCMethodDecl jcMethodDecl,
            final Consumer<ListBuffer<JCTree.JCStatement>> setCacheParam
    ) {
        // Generated nodes take the method's source position, so diagnostics about them point at
        // the annotated method.
        treeMaker.pos = jcMethodDecl.pos;
        final ListBuffer<JCTree.JCStatement> statements = new ListBuffer<>();
        // The manager is looked up through BeanContainer.get each time the rewritten method runs,
        // not stored in a field.
        statements.append(
                methodHelp.varDef(
                        Flags.PARAMETER,
                        "redisCacheManager$_",
                        "shz.cache.redis.RedisCacheManager",
                        methodHelp.apply("shz.spring.BeanContainer.get", "shz.cache.redis.RedisCacheManager.class")
                )
        );
        statements.append(
                methodHelp.varDef(
                        Flags.PARAMETER,
                        "cacheParam$_",
                        "shz.cache.redis.RedisCacheParam",
                        methodHelp.newClass("shz.cache.redis.RedisCacheParam", List.nil())
                )
        );
        // The setter calls sit after cacheParam$_ is declared and before execute, so the param is
        // complete when it is passed on.
        setCacheParam.accept(statements);
        // A void method has no value to return, so its body becomes a lambda taking one unused
        // Void argument and the execute call is a plain statement. Any other method returns
        // execute's result: for a String method the body ends in return
        // redisCacheManager$_.execute(cacheParam$_, () -> { original body }).
        if ("void".equals(jcMethodDecl.restype.type.toString())) {
            statements.append(
                    treeMaker.Exec(methodHelp.apply(
                            "redisCacheManager$_.execute",
                            List.of(
                                    methodHelp.ident("cacheParam$_"),
                                    treeMaker.Lambda(
                                            List.of(methodHelp.varDef(Flags.LAMBDA_METHOD, "unused$_", "Void", null)),
                                            jcMethodDecl.body
                                    )
                            )
                    ))
            );
        } else {
            statements.append(
                    treeMaker.Return(methodHelp.apply(
                            "redisCacheManager$_.execute",
                            List.of(
                                    methodHelp.ident("cacheParam$_"),
                                    treeMaker.Lambda(List.nil(), jcMethodDecl.body)
                            )
                    ))
            );
        }
        // The new block replaces the body, and the original statements now exist only inside the
        // lambda passed to execute.
        jcMethodDecl.body = treeMaker.Block(jcMethodDecl.body.flags, statements.toList());
    }

    /**
     * 设置缓存参数
     *
     * @param getCache 缓存注解
     * @param statements 代码块
     * @param jcMethodDecl 方法定义
     */
    private void setCacheParam(
            final GetRedisCache getCache,
            final ListBuffer<JCTree.JCStatement> statements,
            final JCTree.JCMethodDecl jcMethodDecl
    ) {
        // The enum value is emitted as a qualified constant, e.g. GetJco.GET becomes the argument
        // shz.cache.redis.GetJco.GET.
        statements.append(treeMaker.Exec(methodHelp.apply(
                "cacheParam$_.setOperate",
                "shz.cache.redis.GetJco." + getCache.operate().name()
        )));
        // Each setter below is emitted only when the annotation value differs from its declared
        // default; otherwise RedisCacheParam keeps its own value. E.g. time = 5 with unit =
        // SECONDS yields setTime(5L) and setUnit(TimeUnit.SECONDS), while the default time of 0
        // yields nothing.
        if (getCache.time() > 0) {
            statements.append(treeMaker.Exec(methodHelp.apply(
                    "cacheParam$_.setTime",
                    List.of(treeMaker.Literal(TypeTag.LONG, getCache.time()))
            )));
        }
        if (getCache.unit() != TimeUnit.MILLISECONDS) {
            statements.append(treeMaker.Exec(methodHelp.apply(
                    "cacheParam$_.setUnit",
                    "java.util.concurrent.TimeUnit." + getCache.unit().name()
            )));
        }
        // Both the default 2000 and any value of 0 or below emit no call.
        if (getCache.timeoutMills() > 0 && getCache.timeoutMills() != 2000) {
            statements.append(treeMaker.Exec(methodHelp.apply(
                    "cacheParam$_.setTimeoutMills",
                    List.of(treeMaker.Literal(TypeTag.LONG, getCache.timeoutMills()))
            )));
        }
        // 120, 0 and negative values emit nothing; 300 emits setNullKeySeconds(300).
        if (getCache.nullKeySeconds() > 0 && getCache.nullKeySeconds() != 120) {
            statements.append(treeMaker.Exec(methodHelp.apply(
                    "cacheParam$_.setNullKeySeconds",
                    List.of(treeMaker.Literal(TypeTag.INT, getCache.nullKeySeconds()))
            )));
        }
        if (getCache.ttlFlushMills() > 0) {
            statements.append(treeMaker.Exec(methodHelp.apply(
                    "cacheParam$_.setTtlFlushMills",
                    List.of(treeMaker.Literal(TypeTag.LONG, getCache.ttlFlushMills()))
            )));
        }
        // -1 stands for the current database, so only 0 or higher is set.
        if (getCache.db() > -1) {
            statements.append(treeMaker.Exec(methodHelp.apply(
                    "cacheParam$_.setDb",
                    List.of(treeMaker.Literal(TypeTag.INT, getCache.db()))
            )));
        }
        setKey(getCache.key(), statements, jcMethodDecl);
    }

    /**
     * 设置缓存KEY
     *
     * @param key 缓存key
     * @param statements 代码块
     * @param jcMethodDecl 方法定义
     */
    private void setKey(
            final String key,
            final ListBuffer<JCTree.JCStatement> statements,
            final JCTree.JCMethodDecl jcMethodDecl
    ) {
        // CacheHelp.keys receives a buffer that already holds the annotation's key literal, plus
        // the method parameters and the name shz.cache.CacheKey. joinKey turns the expressions it
        // yields into the single setKey argument, so setKey is emitted even when key is empty.
        statements.append(treeMaker.Exec(methodHelp.apply(
                "cacheParam$_.setKey",
                List.of(CacheHelp.joinKey(
                        methodHelp,
                        CacheHelp.keys(
                                methodHelp,
                                jcMethodDecl.params,
                                ListBuffer.of(treeMaker.Literal(key)),
                                "shz.cache.CacheKey",
                                "keys"
                        )
                ))
        )));
        // The hash-key buffer starts empty, so anything in it afterwards was added by
        // CacheHelp.keys for shz.cache.HashKey.
        ListBuffer<JCTree.JCExpression> keys = new ListBuffer<>();
        CacheHelp.keys(
                methodHelp,
                jcMethodDecl.params,
                keys,
                "shz.cache.HashKey",
                "keys"
        );
        // setHashKey is emitted only when that call added at least one expression.
        if (keys.size() > 0) {
            statements.append(treeMaker.Exec(methodHelp.apply(
                    "cacheParam$_.setHashKey",
                    List.of(CacheHelp.joinKey(methodHelp, keys))
            )));
        }
    }

    /**
     * 设置缓存参数
     *
     * @param delCache 缓存注解
     * @param statements 代码块
     * @param jcMethodDecl 方法定义
     */
    private void setCacheParam(
            final DelRedisCache delCache,
            final ListBuffer<JCTree.JCStatement> statements,
            final JCTree.JCMethodDecl jcMethodDecl
    ) {
        // DelJco constants are emitted the same qualified way, e.g. shz.cache.redis.DelJco.DEL.
        statements.append(treeMaker.Exec(methodHelp.apply(
                "cacheParam$_.setOperate",
                "shz.cache.redis.DelJco." + delCache.operate().name()
        )));
        // An empty keys array emits nothing. Each key is passed as its own string literal.
        if (NullHelp.nonEmpty(delCache.keys())) {
            final ListBuffer<JCTree.JCExpression> array = new ListBuffer<>();
            for (final String key : delCache.keys()) array.append(treeMaker.Literal(key));
            // E.g. keys = {"a", "b"} emits cacheParam$_.setKeys("a", "b").
            statements.append(treeMaker.Exec(methodHelp.apply(
                    "cacheParam$_.setKeys",
                    array.toList()
            )));
        }
        // Same rule as the get overload: -1 leaves the current database, 0 or higher emits setDb.
        if (delCache.db() > -1) {
            statements.append(treeMaker.Exec(methodHelp.apply(
                    "cacheParam$_.setDb",
                    List.of(treeMaker.Literal(TypeTag.INT, delCache.db()))
            )));
        }
        // The key expression is still built and set after setKeys, even when keys is non-empty.
        setKey(delCache.key(), statements, jcMethodDecl);
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        // javac offers only these two annotation types, named by canonical name, to this
        // processor.
        return ToSet.asSet(GetRedisCache.class.getCanonicalName(), DelRedisCache.class.getCanonicalName());
    }
}
