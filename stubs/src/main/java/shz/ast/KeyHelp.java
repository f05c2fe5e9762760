/*
 * Stand-in for the maker's library (shz.ast), which can't be had: builds cache keys from annotated
 * parameters, with only the members this project calls.
 */
package shz.ast;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

public final class KeyHelp {

    private KeyHelp() {
        throw new IllegalStateException();
    }

    /**
     * Appends, for each parameter that carries the annotation, the parameter itself when the member is
     * empty, else, for each dotted path in the member, its getter chain: "dept.id" gives
     * param.getDept().getId().
     */
    public static ListBuffer<JCTree.JCExpression> keys(MethodHelp methodHelp, List<JCTree.JCVariableDecl> params,
                                                       ListBuffer<JCTree.JCExpression> into, String annotation, String member) {
        var simpleName = annotation.substring(annotation.lastIndexOf('.') + 1);
        for (JCTree.JCVariableDecl param : params) {
            for (JCTree.JCAnnotation jcAnnotation : param.mods.annotations) {
                var name = jcAnnotation.annotationType.toString();
                if (!name.equals(annotation) && !name.equals(simpleName)) continue;
                var paths = new ListBuffer<String>();
                for (JCTree.JCExpression arg : jcAnnotation.args) {
                    if (arg instanceof JCTree.JCAssign assign) {
                        if (assign.lhs.toString().equals(member)) paths(assign.rhs, paths);
                    } else if ("value".equals(member)) {
                        paths(arg, paths);
                    }
                }
                if (paths.isEmpty()) into.append(methodHelp.ident(param.name.toString()));
                for (String path : paths) {
                    JCTree.JCExpression expression = methodHelp.ident(param.name.toString());
                    for (String property : path.split("\\.")) {
                        var getter = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
                        expression = methodHelp.treeMaker.Apply(List.nil(),
                                methodHelp.treeMaker.Select(expression, methodHelp.names.fromString(getter)), List.nil());
                    }
                    into.append(expression);
                }
            }
        }
        return into;
    }

    private static void paths(JCTree.JCExpression value, ListBuffer<String> paths) {
        if (value instanceof JCTree.JCNewArray array) {
            for (JCTree.JCExpression element : array.elems) paths(element, paths);
        } else if (value instanceof JCTree.JCLiteral literal && !literal.value.toString().isEmpty()) {
            paths.append(literal.value.toString());
        }
    }

    /**
     * One String expression joining the parts with ":", empty literals skipped.
     */
    public static JCTree.JCExpression joinKey(MethodHelp methodHelp, ListBuffer<JCTree.JCExpression> parts) {
        var treeMaker = methodHelp.treeMaker;
        JCTree.JCExpression joined = treeMaker.Literal("");
        boolean first = true;
        for (JCTree.JCExpression part : parts) {
            if (part instanceof JCTree.JCLiteral literal && "".equals(literal.value)) continue;
            if (!first) joined = treeMaker.Binary(JCTree.Tag.PLUS, joined, treeMaker.Literal(":"));
            joined = treeMaker.Binary(JCTree.Tag.PLUS, joined, part);
            first = false;
        }
        return joined;
    }
}
