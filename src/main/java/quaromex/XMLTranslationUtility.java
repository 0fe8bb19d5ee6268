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

	      // A fresh transformer is built on every call and kept by this call alone, so parameters
	      // from another call do not carry over.
	      Transformer transformer = getXSLTTransformer(sXSLTemplateFile);
	      // Configure transformer
	      Source source = null;
	      Result result = null;
	      FileInputStream in = null;
	      FileOutputStream out = null;
	      try {
	    	 if (params != null) {
	    		 for(Map.Entry<String, Object> entry : params.entrySet()) {
	    	    	transformer.setParameter(entry.getKey(), entry.getValue());
	    		 }
	    	 }
		     in = new FileInputStream(oFile);
		     source = new StreamSource(in);
		     // The output directory must already exist; an existing file of that name is
		     // overwritten.
		     out = new FileOutputStream(sOutputDir + File.separator + output_html_file);
		     result = new StreamResult(out);
	      } catch(IOException oFNFException) {
	    	 if (in != null) {
	    		 in.close();
	    	 }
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
	          // failed, when the exception carries a locator.
	          SourceLocator locator = oTException.getLocator();
	          if (locator != null) {
		          int col = locator.getColumnNumber();
		          int line = locator.getLineNumber();
		          System.out.println("line/col = " + line + "/" + col);
	          }
	          // Keeps the TransformerException as the cause so its locator stays reachable.
	          throw new Exception("TransformerException", oTException);
	      } catch(Exception e) {
	      	 logger.error(e.getMessage());
	      	 throw new Exception(e);
	      } finally {
	    	  // Both files are closed whether the transform succeeded or failed.
	    	  in.close();
	    	  out.close();
	      }
	     
	    }

	     /**
	     * Return XSL Tranformer
	     * @return              a XSL Transformer
	     * @throws Exception    when problems making Transformer
	     */
	    private Transformer getXSLTTransformer(String sXSLTemplateFile) throws Exception {
	        // Create a new transformer factory
	        
	          TransformerFactory transformerFactory = TransformerFactory.newInstance();
	          Transformer transformer = null;
	          FileInputStream xsl = null;
	          try {
	              // The stylesheet is compiled on every call; the Templates object is not kept.
	              xsl = new FileInputStream( sXSLTemplateFile);
	              Templates template = transformerFactory.newTemplates(new StreamSource(xsl));                 
	              transformer = template.newTransformer();                  
	          } catch (TransformerConfigurationException oTCException) {
	          	logger.error(oTCException.getMessage());
	              throw new Exception("Error while creating new Transformer : " + oTCException.getMessage(), oTCException);
	          } catch (Exception e) {
	        	logger.error(e.getMessage());
	              throw new Exception("Error while creating new Transformer : " + e.getMessage(), e);
	          } finally {
	        	  if (xsl != null) {
	        		  xsl.close();
	        	  }
	          }
	      
	        return transformer;
	    }
	}
