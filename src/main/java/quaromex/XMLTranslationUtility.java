package quaromex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

/**
 * Applies an XSLT stylesheet to an XML file and writes the result to a file.
 */
public class XMLTranslationUtility {

	    private static final Logger logger = Logger.getLogger(XMLTranslationUtility.class);
	    private static TransformerFactory transformerFactory;
	    private static Transformer transformer = null;
	    
	    /**
	     * Translates the xml file (oFile) using the style sheet
	     * (sXSLTemplateFile) and writes it to output_html_file in sOutputDir.
	     * @param oFile                             the xml file to translate.
	     * @param sOutputDir                        the directory of the output file
	     * @param sXSLTemplateFile             the XSL style sheet to translate file
	     * @param output_html_file                  the name of the output file
	     */
	    public void translate(File oFile, String sOutputDir, String sXSLTemplateFile, String output_html_file) throws Exception {
	    	translate(oFile,sOutputDir,sXSLTemplateFile,output_html_file, null);
	    }
	    /**
	     * Each map entry becomes a stylesheet parameter; a null map sets none.
	     */
	    public void translate(File oFile, String sOutputDir, String sXSLTemplateFile, String output_html_file,Map<String, Object> params) throws Exception {

	      // A fresh transformer is built on every call, so parameters from a previous call do not
	      // carry over.
	      transformer = getXSLTTransformer(sXSLTemplateFile);
	      // Configure transformer
	      Source source = null;
	      Result result = null;
	      try {
	    	 if (params != null) {
	    		 for(Map.Entry<String, Object> entry : params.entrySet()) {
	    	    	transformer.setParameter(entry.getKey(), entry.getValue());
	    		 }
	    	 }
		     source = new StreamSource(new FileInputStream(oFile));
		     // The output directory must already exist; an existing file of that name is
		     // overwritten.
		     result = new StreamResult(new FileOutputStream(sOutputDir + File.separator + output_html_file));
	      } catch(IOException oFNFException) {
	       	 logger.error(oFNFException);
	       	 throw new Exception("File not FoundException", oFNFException);
	      } catch(Exception e) {
		       	 logger.error(e);
		       	 throw new Exception(e);
	      }
	      
	      // Transform the source XML into the output file
	      try {
	          transformer.transform(source, result);
	      } catch (TransformerException oTException) {
	          // let's print out some more information
	          logger.error(oTException.getMessage());
	          // Line and column point into the source document or stylesheet where the transform
	          // failed.
	          SourceLocator locator = oTException.getLocator();
	          int col = locator.getColumnNumber();
	          int line = locator.getLineNumber();
	          String publicId = locator.getPublicId();
	          String systemId = locator.getSystemId();
	          System.out.println("line/col = " + line + "/" + col);
	          // Keeps the TransformerException as the cause so its locator stays reachable.
	          throw new Exception("TransformerException", oTException);
	      } catch(Exception e) {
	      	 logger.error(e.getMessage());
	      	 throw new Exception(e);
	      }
	     
	    }

	     /**
	     * Return XSL Tranformer
	     * @return              a XSL Transformer
	     * @throws Exception    when problems making Transformer
	     */
	    private Transformer getXSLTTransformer(String sXSLTemplateFile) throws Exception {
	        // Create a new transformer factory
	        
	          transformerFactory = TransformerFactory.newInstance();
	          try {
	              // The stylesheet is compiled on every call; the Templates object is not kept.
	              Templates template = transformerFactory.newTemplates(new StreamSource(new FileInputStream( sXSLTemplateFile)));                 
	              transformer = template.newTransformer();                  
	          } catch (TransformerConfigurationException oTCException) {
	          	logger.error(oTCException.getMessage());
	              throw new Exception("Error while creating new Transformer : " + oTCException.getMessage(), oTCException);
	          } catch (Exception e) {
	        	logger.error(e.getMessage());
	              throw new Exception("Error while creating new Transformer : " + e.getMessage(), e);
	          }
	      
	        return transformer;
	    }
	}
