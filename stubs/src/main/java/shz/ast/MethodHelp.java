/*
 * Stand-in for the maker's library (shz.ast), which can't be had: builds javac trees from dotted names,
 * with only the members this project calls.
 */
package shz.ast;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;
import com.sun.tools.javac.util.Names;

public final class MethodHelp {
    final TreeMaker treeMaker;
    final Names names;

    public MethodHelp(TreeMaker treeMaker, Names names) {
        this.treeMaker = treeMaker;
        this.names = names;
    }

    public JCTree.JCIdent ident(String name) {
        return treeMaker.Ident(names.fromString(name));
    }

    /**
     * "a.b.C" as a chain of field accesses; "X.class" gives the class literal.
     */
    public JCTree.JCExpression select(String dotted) {
        var parts = dotted.split("\\.");
        JCTree.JCExpression expression = ident(parts[0]);
        for (int i = 1; i < parts.length; i++) expression = treeMaker.Select(expression, names.fromString(parts[i]));
        return expression;
    }

    public JCTree.JCVariableDecl varDef(long flags, String name, String type, JCTree.JCExpression init) {
        return treeMaker.VarDef(treeMaker.Modifiers(flags), names.fromString(name), select(type), init);
    }

    public JCTree.JCMethodInvocation apply(String method, List<JCTree.JCExpression> args) {
        return treeMaker.Apply(List.nil(), select(method), args);
    }

    /**
     * Each argument is a dotted name such as "shz.redis.GetJco.GET" or "X.class".
     */
    public JCTree.JCMethodInvocation apply(String method, String... args) {
        var expressions = new ListBuffer<JCTree.JCExpression>();
        for (String arg : args) expressions.append(select(arg));
        return apply(method, expressions.toList());
    }

    public JCTree.JCNewClass newClass(String type, List<JCTree.JCExpression> args) {
        return treeMaker.NewClass(null, List.nil(), select(type), args, null);
    }
}
