/*
 * Turns a computing command into computing units and then runs them. The constructor looks up the
 * main dimension and measure by name. It builds the JS and Dragon parsers over one parser context
 * that includes the linked cubes. run first calls initTaskBuilder, which adds one unit per
 * expression item to the ComputingLevel and rejects targets on filtered dimensions. If there is
 * work, run validates, computes in a ComputingWorkspace, copies the temp cube data to the main
 * cube and closes itself.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import java.io.Closeable

import kd.bos.olapServer2.computingEngine.AggComputingUnit
import kd.bos.olapServer2.computingEngine.ComputeMode
import kd.bos.olapServer2.computingEngine.ComputingLevel
import kd.bos.olapServer2.computingEngine.DragonLambdaExpressionParser
import kd.bos.olapServer2.computingEngine.ExpressionComputingUnit
import kd.bos.olapServer2.computingEngine.JsLambdaExpressionParser
import kd.bos.olapServer2.computingEngine.LambdaExpressionParserContext
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.dataSources.AggAxis
import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.DragonLambdaExpression
import kd.bos.olapServer2.dataSources.IExpressionItem
import kd.bos.olapServer2.dataSources.JsLambdaExpression
import kd.bos.olapServer2.dataSources.LambdaExpression
import kd.bos.olapServer2.dataSources.MultiDimensionAggExpression
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.LinkedCubeWorkspaceCollection
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * 计算任务创建器
 */
class ComputingTaskBuilder(
        private val command: ComputingCommandInfo,
        private val olapWorkspace: OlapWorkspace,
        private val ctx: ComputingContext,
        private val transaction: WriteTransaction? = null,
        val computingLevel:ComputingLevel = ComputingLevel(ctx.cubeWorkspace.metadata, command)
):Closeable{
    /**
     * This builder owns the linked cubes and closes them in close(). The parsers and the computing
     * workspace use them too.
     */
    private val _linkedCubes = LinkedCubeWorkspaceCollection(olapWorkspace,ctx.cubeWorkspace)
    /**
     * Progress marker: 0 before the run, 1 while computing, 2 while writing to the main cube, 3
     * after success.
     */
    private var _state = 0
    /**
     * This stays null unless run gets past the empty-level check, so close() must allow for null.
     */
    private var _computingWorkspace:ComputingWorkspace? = null
    private val _jsParser:JsLambdaExpressionParser
    private val _dragonParser:DragonLambdaExpressionParser

    var mainDimension:Dimension?
    var mainMeasure:Measure?

    init {
        val cube = ctx.cubeWorkspace.metadata
        // A blank name gives null. Any other name is looked up in cube.dimensions.
        val mainDimension = getMainDim(cube, command.mainDimName)
        val mainMeasure = getMainMea(cube, command.mainMeaName)
        val parseContext = LambdaExpressionParserContext(cube, mainDimension, _linkedCubes)
        _jsParser = JsLambdaExpressionParser(parseContext)
        _dragonParser = DragonLambdaExpressionParser(parseContext)
        this.mainDimension = mainDimension
        this.mainMeasure = mainMeasure
    }

    //region 初始化任务创建器
    fun initTaskBuilder(){
        val cube = ctx.cubeWorkspace.metadata
        val mainDimension = this.mainDimension

        var axis: AggAxis? = null
        // This list gets the items that are kept as they are, plus at most one merged
        // multi-dimension expression.
        val expressItems = ArrayList<IExpressionItem>(command.expressionItems.size)
        for(originalItem in command.expressionItems){
            // Example: [agg A (convertible), lambda L, agg B (convertible)] becomes [L,
            // multi(A,B)]. The merged unit is therefore added after all the other items.
            if(originalItem is AggExpression && originalItem.canChangeToMultiAgg()){
                if(axis == null) axis = AggAxis()
                axis.expressionItems.add(originalItem)
            }
            else{
                expressItems.add(originalItem)
            }
        }
        // The axis is created just before its first add, so a non-null axis is never empty.
        if(axis != null && axis.expressionItems.isNotEmpty()){
            val newExpression = MultiDimensionAggExpression()
            newExpression.addAxis(axis)
            expressItems.add(newExpression)
        }
        for(expressItem in expressItems){
            when(expressItem){
                is MultiDimensionAggExpression->{
                    //多维聚合单元
                    val unit = MultiDimensionAggComputingUnit.getMultiAggComputingUnit(cube,expressItem,mainDimension,computingLevel.filter)
                    val axes = unit.axes
                    // A multi-dimension unit that yields no axes is dropped.
                    if(axes.isEmpty() == false) computingLevel.add(unit)
                }
                is AggExpression->{
                    //基础聚合单元
                    val aggMainDimension = checkAggExpressionCommand(mainDimension, expressItem)
                    computingLevel.add(AggComputingUnit(cube.dimensions,expressItem,aggMainDimension,ComputeMode.Default))
                }
                is LambdaExpression->{
                    computingLevel.add(getComputingUnit(expressItem))
                }
                else->{
                    throw Res.getNotSupportedException(Res.ComputingCommandExecutorException_1,expressItem.javaClass)
                }
            }
        }
    }

    private fun checkAggExpressionCommand(mainDimension:Dimension?, expressItem: AggExpression):Dimension{
        // Basic aggregation needs a main dimension. The level's filter must not also restrict that
        // dimension.
        if(mainDimension == null) throw Res.getNotSupportedException(Res.ComputingTaskBuilderException_2)
        if(computingLevel.filter.contains(mainDimension)) throw Res.getRuntimeException(Res.CheckScopeAndExpress_1,
            expressItem.toString(), mainDimension.name)
        return mainDimension
    }

    private fun getComputingUnit(item: LambdaExpression):ExpressionComputingUnit{
        val result:ExpressionComputingUnit
        when(item){
            is JsLambdaExpression->{
                result = _jsParser.parse(item)
            }
            is DragonLambdaExpression->{
                result = _dragonParser.parse(item)
            }
            else-> throw Res.getNotSupportedException(Res.ComputingCommandExecutorException_2,item.javaClass.simpleName)
        }
        // This check runs after parsing because the target comes from the parsed unit.
        checkScopeAndExpress(result.target, item)
        return result
    }

    private fun checkScopeAndExpress(target: OverrideData,item:LambdaExpression){
        val dims = ctx.cubeWorkspace.metadata.dimensions
        val filters = computingLevel.filter
        // The target has one slot per dimension index, and a value above -1 marks that dimension
        // as set by the target. Example: target[2] = 5 while dims[2] is in the filter throws and
        // names dims[2].
        for(i in 0 until target.count){
            if(target[i] > -1 && filters.contains(dims[i])){
                throw Res.getRuntimeException(Res.CheckScopeAndExpress_1,item.expressLeft+ " = "+item.expression ,dims[i].name)
            }
        }
    }
    //endregion

    //region 解析主维度和主因子
    private fun getMainDim(cube:Cube,mainDimName:String) = if(mainDimName.length>0) cube.dimensions[mainDimName] else null
    /**
     * This follows the same rule as getMainDim: an empty name gives null.
     */
    private fun getMainMea(cube:Cube,mainMeaName:String) = if(mainMeaName.length>0) cube.measures[mainMeaName] else null
    //endregion

    fun run(){
        // Units are built before the state check, on every call.
        this.initTaskBuilder()
        require(_state == 0)
        // With no work, run returns without validating and without creating a workspace.
        if (computingLevel.count == 0 && computingLevel.multiAggUnits.isEmpty()) return

        // This runs after the empty check, so a missing main measure only fails when there is work
        // to do.
        check()
        val computingWorkspace = ComputingWorkspace(ctx, _linkedCubes, this.computingLevel, olapWorkspace.tempPool, transaction)
        _computingWorkspace = computingWorkspace
        // use closes the builder even if compute or copy throws. In that case _state stays at 1 or
        // 2.
        this.use {
            //region 1. 计算
            _state = 1
            StandardCommandStatistics.reportTimeState(CommandStatisticsItem.calculating)
            computingWorkspace.compute()
            //endregion
            //region 2. 写入主立方
            _state = 2
            StandardCommandStatistics.reportTimeState(CommandStatisticsItem.writing)
            // The copy happens only after compute returns normally.
            computingWorkspace.copyTempCubeDataToMainCube()
            //endregion
            //region 3. 完成
            StandardCommandStatistics.reportTimeState(CommandStatisticsItem.finishing)
            //endregion
        }
        // This line is reached only on success.
        _state = 3
    }

    private fun check(){
        if(mainMeasure == null) throw Res.getNullPointerException(Res.ComputingTaskBuilderException_1)
        computingLevel.check()
    }

    override fun close(){
        // The linked cubes are closed first. The workspace may still be null here.
        _linkedCubes.close()
        _computingWorkspace?.close()
    }
}
