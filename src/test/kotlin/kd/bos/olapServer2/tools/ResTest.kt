package kd.bos.olapServer2.tools

import kd.bos.olapServer2.common.NotSupportedException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class ResTest {
    @Test
    fun placeholdersTakeTheirArgumentsAsPlainText() {
        assertEquals("成员a下的分段表达式中不存在名称为b的分段对。",
            Res.getRuntimeException(Res.PiecewiseExpressionMetadataCommandException_9, "a", "b").message)
        // numbers are not grouped, quotes stay, a repeated index repeats, extra arguments are ignored
        assertEquals("8388608 it's 8388608", Res.format("{0} it's {0}", 8388608, "extra"))
        // a placeholder without an argument stays, and null prints as null
        assertEquals("null {1} {x}", Res.format("{0} {1} {x}", null))
    }

    @Test
    fun factoriesKeepTheCauseAndTheType() {
        val cause = IllegalStateException("boom")
        val ex = Res.getRuntimeException(Res.ComputingTaskException_1, cause, "unit1", cause.message)
        assertSame(cause, ex.cause)
        assertEquals("计算单元unit1执行失败：boom", ex.message)
        val ns: NotSupportedException = Res.getNotSupportedException(Res.AggComputingUnitException_1, '%')
        assertEquals("不支持的聚合运算符：%。", ns.message)
    }
}
