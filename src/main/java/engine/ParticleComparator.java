package engine;

import common.OrderPredicate;

/**
 * 渲染项排序用比较器
 */
final class ParticleComparator implements OrderPredicate {
    @Override
    public boolean follows(Object o1, Object o2) {
        // True places item1 ahead of item0, so items end up sorted with top render off first,
        // then by ascending stackIndex, then by ascending view m23 (farthest first). Full ties
        // return false.
        RenderEngine.RenderItem item0 = (RenderEngine.RenderItem) o1;
        RenderEngine.RenderItem item1 = (RenderEngine.RenderItem) o2;
        if (item0.topRenderOff < item1.topRenderOff)
            return true;
        if (item0.topRenderOff > item1.topRenderOff)
            return false;
        if (item0.stackIndex > item1.stackIndex)
            return true;
        if (item0.stackIndex < item1.stackIndex)
            return false;
        return item0.viewMatrix.m23 > item1.viewMatrix.m23;
    }
}
