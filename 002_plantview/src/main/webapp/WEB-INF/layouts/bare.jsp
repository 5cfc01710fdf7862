<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="tiles" uri="http://tiles.apache.org/tags-tiles" %><tiles:insertAttribute name="body"/>
