/*
 * Edits a pull-rule setting. Once both a source and a target entity are chosen, the rule combo is
 * filled with the enabled conversion rules between them, and a filter grid is built from the
 * source entity's fields. The condition is kept as a serialized CRCondition in datafilter_TAG, and
 * its translated text is shown in datafilterdesc, cut to MAX_LENGTH characters. A condition can
 * arrive in two ways: clicking datafilterdesc opens a modal condition dialog whose JSON comes back
 * through closedCallBack, and save or submit translates and serializes the grid's current
 * condition. A translation failure on save or submit cancels the operation, and both paths store
 * their result through receiveExpressionSet.
 */
package kd.tmc.fca.formplugin.setting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.formula.excel.FormulaException;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
* 表单插件
*/
public class PullRuleEdit extends AbstractBasePlugIn implements ClickListener {
	
    /** 数据表达式字段长度 */
    private static final int MAX_LENGTH = 255;

    @Override
    public void initialize()
    {
        super.initialize();
        
        // Registers the listener so that clicks on the datafilterdesc field reach click() and open
        // the condition dialog.
        this.addClickListeners(new String[] {"datafilterdesc"});
     
    }
    
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        
        final AbstractOperate op = (AbstractOperate) args.getSource(); 
        
        // Only save and submit take the condition from the grid; other operations leave the stored
        // condition as it is.
        if ( "save".equals(op.getOperateKey()) || "submit".equals(op.getOperateKey()) ) {  //保存、提交生效
         
        	//取出过滤条件绑定对象
        	
            final FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
            // The grid state holds whatever the user has in ffiltergrid, which reBuildFilterGrid
            // seeded from datafilter_TAG.
            final FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();             
                         
        	CRCondition conditionObj = new CRCondition();	
        	
             //记录过滤条件 FilterCondition对象         
             conditionObj.setFilterCondition(filterGridState.getFilterCondition());

 	
 	        String tranExpr;
 	        try {
 	            // The translated text is stored on the condition before it is serialized, so that
 	            // receiveExpressionSet can read it back as the description.
 	            tranExpr = this.tranFormula(conditionObj);
 	            
 	            conditionObj.setExprTran(tranExpr);
 	            
 	            
 	        } catch (FormulaException exp) {
 	            // Cancelling stops the save or submit, so a condition that cannot be translated is
 	            // never written.
 	            args.setCancel(true);
 	            // Uses the cause's message when the exception has a cause, and otherwise its own
 	            // message.
 	            this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s", "FormulaEdit_0", "bos-designer-plugin", new Object[0]),
 	                exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
 	            return;
 	        } catch (Exception exp) {
 	            args.setCancel(true);
 	            this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s", "FormulaEdit_0", "bos-designer-plugin", new Object[0]), exp.getMessage()));
 	            return;
 	        }

            // Serializes the whole condition to JSON and sends it down the same path as the
            // dialog's return value. This updates datafilter_TAG and datafilterdesc before the
            // save goes on.
            receiveExpressionSet(SerializationUtils.toJsonString(conditionObj));
         
        }
    }     
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();

        // Only the first entry of the change set is read, and only the datafilterdesc case uses
        // it.
        Object newValue = changeData[0].getNewValue();
       

        switch (fieldKey) {
        // A new source entity reloads the rule list and clears the description. It then rebuilds
        // the grid with the new entity's fields.
        case "sourceentity":
        	getRule();
        	
        	getModel().setValue("datafilterdesc","");
        	this.reBuildFilterGrid();
        	
            break;
        case "targetentity":  //目标单据
        	getRule();
            break;
        case "datafilterdesc":
        	// Blanking the description drops the stored condition in the page cache, in datafilter
        	// and in the serialized datafilter_TAG, so the next dialog or grid rebuild starts
        	// empty.
        	if (StringUtils.isBlank(newValue)) {
                getPageCache().put("datafilter", "");
                getModel().setValue("datafilter", "");
                getModel().setValue("datafilter_TAG", "");
            }
            break;
        }
    }
    
    /**
     * 点击过滤条件描述，打开源单的条件设置界面，返回的条件在closedCallBack中处理
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        DynamicObject sourceEntity = (DynamicObject) getModel().getValue("sourceentity");
        // Nothing opens until a source entity is chosen, because the dialog is given that entity's
        // number.
        if ("datafilterdesc".equals(((Control) evt.getSource()).getKey()) && sourceEntity != null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_conditiondlg");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("entitynumber", sourceEntity.getString("number"));
            // Passes the stored condition to the dialog when there is one; a blank tag sends no
            // condition parameter.
            String conditionJson = (String) getModel().getValue("datafilter_TAG");
            if (StringUtils.isNotBlank(conditionJson)) {
                showParameter.setCustomParam("condition", conditionJson);
            }
            // closedCallBack matches the action id datafilter to recognise this dialog's result.
            showParameter.setCloseCallBack(new CloseCallBack(this, "datafilter"));
            getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        
        //过滤表单返回
        if ("datafilter".equals(e.getActionId()) && e.getReturnData() != null) {
        	// A null return leaves the stored condition untouched.
        	receiveExpressionSet((String)e.getReturnData());        
        }
    }
    
    /**
     * 加载数据后事件
     */
    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        
        // Runs after the data is loaded, so an existing record shows its rule choices and puts its
        // stored condition into the grid.
        this.getRule();
        this.reBuildFilterGrid();
    }
    
    //赋值
    private void receiveExpressionSet(String formula) {
        // A blank formula only clears datafilter; datafilter_TAG and the description keep their
        // old values.
        if (StringUtils.isBlank(formula)) {
            getModel().setValue("datafilter", "");
        } else {
        	 // The JSON is a serialized CRCondition, and its getExprTran text becomes the
        	 // description.
        	 CRCondition filterObj  = SerializationUtils.fromJsonString(formula, CRCondition.class);
        	
             getModel().setValue("datafilter_TAG", formula);

            // 表达式
            String desc = "";
            // A translation of only whitespace gives an empty description. An example is the
            // single space that tranFormula returns without a source entity.
            if (StringUtils.isNotEmpty(filterObj.getExprTran().trim()) ) {
                desc = filterObj.getExprTran();
            }

            // Cuts the description to 255 characters. For example, a 300-character expression
            // keeps its first 255 characters, while the full condition stays in datafilter_TAG.
            if (desc.length() > MAX_LENGTH) {
                desc = desc.substring(0, MAX_LENGTH);
            }
            getModel().setValue("datafilterdesc", desc);
        }
    }
    
    
    /**
     * Refills the rule combo with the conversion rules between the chosen source and target
     * entities, keeping only enabled ones. Each item's value is the rule id and its caption is the
     * rule name. If either entity is unset, the combo is emptied.
     */
    private void getRule() {
    	ComboEdit rule = getControl("rule");	
    	
    	DynamicObject sourceEntity = (DynamicObject) getModel().getValue("sourceentity");
    	DynamicObject targetEntity = (DynamicObject) getModel().getValue("targetentity");
    	
        if(sourceEntity!= null && targetEntity!=null) {
        	List<ConvertRuleElement> convertRuleElementList = ConvertMetaServiceHelper
        			.loadRules(sourceEntity.getString("number"), targetEntity.getString("number"));
        	convertRuleElementList = convertRuleElementList.stream()
        			                .filter(ConvertRuleElement::isEnabled).collect(Collectors.toList());
        	
        	List<ComboItem> listItems = new ArrayList<>(convertRuleElementList.size());
        	for(ConvertRuleElement convertRuleElement : convertRuleElementList) {
        		ComboItem comboItem = new ComboItem();
        		comboItem.setValue(convertRuleElement.getId());
        		comboItem.setCaption(convertRuleElement.getName());
        		listItems.add(comboItem);
        	}
        	
         	rule.setComboItems(listItems);
        }else {
        	rule.setComboItems(null);
        }
    	
    	
    }   
    
    /**
     * Points ffiltergrid at the source entity. Its filterable columns come from the entity
     * metadata, and its value is the condition stored in datafilter_TAG, or an empty condition
     * when none is stored. Without a source entity the grid is left unchanged.
     */
    private void reBuildFilterGrid() {
        final FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
     
        String entityNumber = null;
        if ( this.getModel().getValue("sourceentity") != null ) {
            entityNumber = ((DynamicObject)this.getModel().getValue("sourceentity")).getString( "number" ); 

        }
             
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            
            FilterFieldBuildOption option = new FilterFieldBuildOption();
            option.setCompatibleProductMode(true);  //添加产品兼容模式
            List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);
            
            filterGrid.setFilterColumns(cols); // 设定过滤字段
            
            filterGrid.setEntityNumber(entityNumber );
            
            String conditionJson = (String)this.getModel().getValue("datafilter_TAG");
            
            if (StringUtils.isNotBlank(conditionJson)) {
            	CRCondition conditionObj = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            	
            	FilterCondition filterCondition = conditionObj.getFilterCondition();
            	
            	// A stored condition without a FilterCondition leaves the grid's current value in
            	// place.
            	if ( filterCondition != null ) {
            		filterGrid.SetValue(filterCondition);  
            	}
            	

                
            }else {	                	
            	   FilterCondition filterCondition = new FilterCondition();
            	   
            	   filterGrid.SetValue(filterCondition);   
            }
           
            // Sends the new columns and value to the view.
            this.getView().updateView("ffiltergrid");
        }
    }
    
    /**
     * Turns the condition's filter rows into readable text using the source entity's metadata. The
     * second element of buildFilterScript's result is used as the description, and the pieces are
     * joined with a localized conjunction. With no source entity or no filter rows, the result is
     * a single space, which receiveExpressionSet treats as empty.
     */
    private String tranFormula(CRFormula formulaObj) {
        String tranExpr = " ";
        
        DynamicObject entity = (DynamicObject) getModel().getValue("sourceentity");
        String entityNumber = entity == null ? null : entity.getString("number");
        if (StringUtils.isBlank(entityNumber)) {
            return tranExpr;
        }

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);

        FilterCondition filterCondition = ((CRCondition)formulaObj).getFilterCondition();
        // A null condition and an empty row list both skip translation.
        if (filterCondition != null && !filterCondition.getFilterRow().isEmpty()) {
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            String[] scripts = filterBuilder.buildFilterScript();
            List<String> descs = new ArrayList<>(2);
            if (StringUtils.isNotBlank(scripts[1])) {
                descs.add(scripts[1]);
            }

            if (StringUtils.isNotBlank(tranExpr)) {
                descs.add(tranExpr);
            }

            tranExpr = StringUtils.join(descs.toArray(), ResManager.loadKDString("且", "PullRuleEdit_0", "tmc-fca-formplugin", new Object[0]));
        }

        return tranExpr;
    }	
     
	
}
